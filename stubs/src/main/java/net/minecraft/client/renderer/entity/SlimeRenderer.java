// Stand-in for net.minecraft.client.renderer.entity.SlimeRenderer (Minecraft 1.21.1): draws slimes with the slime
// model; the shadow grows with the slime's size.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Slime;

public class SlimeRenderer extends MobRenderer<Slime, SlimeModel<Slime>> {
    private static final ResourceLocation SLIME_LOCATION =
            ResourceLocation.withDefaultNamespace("textures/entity/slime/slime.png");

    /**
     * Adds no outer layer, unlike the game's slime renderer.
     */
    public SlimeRenderer(EntityRendererProvider.Context context) {
        super(context, new SlimeModel<>(context.bakeLayer(ModelLayers.SLIME)), 0.25f);
    }

    @Override
    public void render(Slime entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        shadowRadius = 0.25f * entity.getSize();
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /**
     * Scales evenly; the game also squashes by the interpolated squish.
     */
    @Override
    protected void scale(Slime entity, PoseStack poseStack, float partialTick) {
        float size = entity.getSize();
        poseStack.scale(0.999f * size, 0.999f * size, 0.999f * size);
    }

    @Override
    public ResourceLocation getTextureLocation(Slime entity) {
        return SLIME_LOCATION;
    }
}
