// Stand-in for net.minecraft.client.renderer.entity.LivingEntityRenderer (Minecraft 1.21.1): draws a living entity
// with its model: scales, poses the model from the entity and runs its layers (drawing itself does nothing).
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    protected void scale(T entity, PoseStack poseStack, float partialTick) {}

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight) {
        poseStack.pushPose();
        // Unlike the game, this passes zero limb swing and unlerped, unwrapped rotations, and
        // skips the body rotation, the model's flip and offset, and the model's own draw.
        float age = entity.tickCount + partialTick;
        float headYaw = entity.getYHeadRot() - entity.getYRot();
        float headPitch = entity.getXRot();
        scale(entity, poseStack, partialTick);
        model.young = entity.isBaby();
        model.setupAnim(entity, 0f, 0f, age, headYaw, headPitch);
        for (RenderLayer<T, M> layer : layers) {
            layer.render(poseStack, bufferSource, packedLight, entity, 0f, 0f, partialTick, age, headYaw, headPitch);
        }
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
