// Stand-in for net.minecraft.client.model.geom.ModelLayers (Minecraft 1.21.1): the vanilla layers the vanilla
// renderers used by the mod bake.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation SLIME =
            new ModelLayerLocation(ResourceLocation.withDefaultNamespace("slime"), "main");
}
