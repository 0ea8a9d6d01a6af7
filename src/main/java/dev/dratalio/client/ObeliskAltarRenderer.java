/*
 * Each frame, the altar's key item floats above the block, with its bob and spin taken from game
 * time, and drawing stops early when there is no key index or the local player already holds that
 * key or the quantum key.
 */
package dev.dratalio.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.dratalio.block.ObeliskAltarBlock;
import dev.dratalio.block.ObeliskAltarBlockEntity;
import dev.dratalio.relic.Obelisks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Floats the altar's key above the block, bobbing and turning, while the level has a key and the
 * player carries neither that key nor the quantum key.
 */
public class ObeliskAltarRenderer implements BlockEntityRenderer<ObeliskAltarBlockEntity> {

    public ObeliskAltarRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(ObeliskAltarBlockEntity altar, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        Level level = altar.getLevel();
        LocalPlayer player = Minecraft.getInstance().player;
        if (level == null || player == null) return;
        int index = ObeliskAltarBlock.keyIndex(level);
        // An index of 0 draws nothing, so the key item is only looked up for a nonzero index.
        if (index == 0 || Obelisks.carries(player, index) || Obelisks.hasQuantumKey(player)) return;

        // Wrapping at 360 ticks, at 2 degrees per tick, is exactly two full turns, so the spin has
        // no jump.
        float t = (level.getGameTime() % 360) + partialTick;
        pose.pushPose();
        // Centred on the block, 1.45 above its base, bobbing by up to 0.08 either way.
        pose.translate(0.5, 1.45 + Math.sin(t * 0.08) * 0.08, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(t * 2f));
        pose.scale(0.9f, 0.9f, 0.9f);
        Minecraft.getInstance().getItemRenderer().renderStatic(new ItemStack(Obelisks.keyItem(index)),
                ItemDisplayContext.GROUND, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, pose, buffers, level,
                (int) altar.getBlockPos().asLong());
        // The matching pop leaves the pose as it was for later renderers.
        pose.popPose();
    }
}
