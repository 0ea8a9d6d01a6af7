/*
 * Draws plasmoids with the vanilla slime renderer and model. It swaps in the plasmoid texture and
 * adds a glow pass on top.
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

public class PlasmoidRenderer extends SlimeRenderer {

    private static final ResourceLocation TEXTURE = Dratalio.id("textures/entity/plasmoid.png");
    private static final RenderType GLOW = RenderType.eyes(Dratalio.id("textures/entity/plasmoid_glow.png"));

    public PlasmoidRenderer(EntityRendererProvider.Context context) {
        super(context);
        // An eyes layer renders its texture at full brightness, so the glow texture stays visible
        // in darkness. Overriding renderType is all this layer needs.
        addLayer(new EyesLayer<Slime, SlimeModel<Slime>>(this) {
            @Override
            public RenderType renderType() {
                return GLOW;
            }
        });
    }

    @Override
    public ResourceLocation getTextureLocation(Slime entity) {
        // Every slime handed to this renderer gets the same texture, whatever its size.
        return TEXTURE;
    }
}
