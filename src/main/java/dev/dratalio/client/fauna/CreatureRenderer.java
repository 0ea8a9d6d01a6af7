/*
 * Draws a mob with a CreatureModel built from a Def record. The Def gives the layer to bake, the
 * part paths, the base and glow textures, the shadow radius, a scale and the translucency flag.
 * The constructor always adds a full-bright glow layer, and subclasses reach the Def through
 * def().
 */
package dev.dratalio.client.fauna;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

/** Renderer for the fauna creatures; defined by a small record per species. */
public class CreatureRenderer<T extends Mob> extends MobRenderer<T, CreatureModel<T>> {
    public record Def(ModelLayerLocation layer, String[] parts, ResourceLocation texture, ResourceLocation glow,
                      float shadow, float scale, boolean translucent) {
    }

    private final Def def;

    public CreatureRenderer(EntityRendererProvider.Context context, Def def) {
        super(context, new CreatureModel<>(context.bakeLayer(def.layer()), def.parts(), def.translucent()),
                def.shadow());
        this.def = def;
        // This is added for every species, so each Def has to name a glow texture.
        addLayer(new Glow<>(this, def.glow()));
    }

    protected Def def() {
        return def;
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return def.texture();
    }

    @Override
    protected void scale(T entity, PoseStack poseStack, float partialTick) {
        // Babies draw at 0.55 of the species scale; for example, a 1.45 adult scale gives about
        // 0.80.
        float s = def.scale() * (entity.isBaby() ? 0.55f : 1f);
        poseStack.scale(s, s, s);
    }

    /** Shared glow pass — the glow texture renders at full brightness. */
    static class Glow<T extends Mob> extends EyesLayer<T, CreatureModel<T>> {
        private final RenderType type;

        Glow(RenderLayerParent<T, CreatureModel<T>> parent,
             ResourceLocation texture) {
            super(parent);
            // Built once per layer instance, because the glow texture is fixed for the renderer's
            // lifetime.
            this.type = RenderType.eyes(texture);
        }

        @Override
        public RenderType renderType() {
            return type;
        }
    }
}
