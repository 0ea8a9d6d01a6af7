/*
 * Lowers the worm into the ground in proportion to how far it has not emerged, scaled by the
 * species scale. The shadow shrinks with emergence, and below 1% emergence the body is not drawn
 * at all.
 */
package dev.dratalio.client.fauna;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dratalio.fauna.SandwormEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

/** Renders the worm sunk into the ground by its emerge progress; nearly submerged draws nothing. */
public class SandwormRenderer extends CreatureRenderer<SandwormEntity> {
    private static final float HEIGHT = 5.6f; // sink depth when fully submerged, at scale 1

    public SandwormRenderer(EntityRendererProvider.Context context, Def def) {
        super(context, def);
    }

    @Override
    public void render(SandwormEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        float emerge = entity.emerge(partialTick);
        float scale = def().scale();
        // This is set before the early return, so the radius a shadow is drawn from goes to near
        // zero when the worm is hidden.
        this.shadowRadius = 1.4f * scale * emerge;
        if (emerge <= 0.01f) {
            return;
        }
        // The push and pop keep the sink offset from leaking into later draws on the same pose
        // stack.
        poseStack.pushPose();
        // Example: emerge 0.5 at scale 3.5 lowers the body by 0.5 × 5.6 × 3.5 = 9.8 blocks.
        poseStack.translate(0, -(1f - emerge) * HEIGHT * scale, 0);
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        poseStack.popPose();
    }
}
