// Stand-in for net.minecraft.client.model.geom.EntityModelSet (Minecraft 1.21.1): bakes ModelPart trees from the
// vanilla layers and those registered through EntityRenderersEvent.RegisterLayerDefinitions.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    public EntityModelSet() {
        // Of the vanilla layers only the slime's is here, filled once at construction; the game
        // refills all layers on each resource reload.
        roots.put(ModelLayers.SLIME, SlimeModel.createInnerBodyLayer());
        for (Map.Entry<ModelLayerLocation, Supplier<LayerDefinition>> e
                : EntityRenderersEvent.RegisterLayerDefinitions.registered().entrySet()) {
            roots.put(e.getKey(), e.getValue().get());
        }
    }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + location);
        return definition.bakeRoot();
    }
}
