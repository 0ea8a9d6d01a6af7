/*
 * Draws Sliaplasme with the vanilla slime renderer and meshes, swapping in its own texture and
 * adding a layer that draws a glow texture at full brightness. The glow render type is created
 * once and shared by every instance.
 */
package dev.dratalio.client.fauna;

import dev.dratalio.Dratalio;

import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SlimeRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Slime;

/** Sliaplasme reuses the vanilla slime mesh with its own texture + full-bright glow. */
public class SliaplasmeRenderer extends SlimeRenderer {
    private static final ResourceLocation TEXTURE = Dratalio.id("textures/entity/sliaplasme.png");
    private static final RenderType GLOW = RenderType.eyes(Dratalio.id("textures/entity/sliaplasme_glow.png"));

    public SliaplasmeRenderer(EntityRendererProvider.Context context) {
        super(context);
        // This is an anonymous EyesLayer because CreatureRenderer.Glow only accepts a
        // CreatureModel parent, not a SlimeModel.
        addLayer(new EyesLayer<Slime, SlimeModel<Slime>>(this) {
            @Override
            public RenderType renderType() {
                return GLOW;
            }
        });
    }

    @Override
    public ResourceLocation getTextureLocation(Slime entity) {
        // The same texture is returned for every slime size.
        return TEXTURE;
    }
}
