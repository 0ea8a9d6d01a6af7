package dev.dratalio.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.dratalio.block.MatterPrinterBlockEntity;
import dev.dratalio.print.PrintRecipes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

/**
 * Shows what the matter printer is printing.
 *
 * <p>The printed item (or the item being repaired) grows upward with the print's progress, turning
 * slowly; while printing, a plane of light marks the current layer and a print head sweeps across
 * above it with a beam down to the layer. Once finished, the item bobs and turns on its own.
 */
public class MatterPrinterRenderer implements BlockEntityRenderer<MatterPrinterBlockEntity> {

    /** Height of the print bed, in block units above the printer's floor. */
    private static final float BED = 0.26f;
    private static final float SIZE = 0.56f;
    private static final float RAIL = 0.86f;

    public MatterPrinterRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(MatterPrinterBlockEntity printer, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        Level level = printer.getLevel();
        // Skips a renderer whose block entity is removed or replaced at that position.
        if (level == null || printer.isRemoved()
                || level.getBlockEntity(printer.getBlockPos()) != printer) return;
        PrintRecipes.Blueprint bp = printer.blueprint();
        if (bp == null) return;

        long now = level.getGameTime();
        // Time wraps at 24000 ticks to keep the float precise; the bob and spin jump once at the
        // wrap.
        float t = (now % 24000L) + partialTick;
        boolean done = printer.ready(now);
        // The item's height follows the print progress, never quite flat.
        float k = done ? 1f : Math.max(0.03f, printer.progress(now + partialTick));

        Minecraft mc = Minecraft.getInstance();
        pose.pushPose();
        float bobY = done ? (float) Math.sin(t * 0.1) * 0.03f + 0.04f : 0f;
        // Lifts by half the scaled height so the item's bottom stays on the bed as it grows.
        pose.translate(0.5f, BED + SIZE * k * 0.5f + bobY, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(t * (done ? 2f : 0.6f)));
        pose.scale(SIZE, SIZE * k, SIZE);
        // A repair shows the base item being repaired instead of the recipe result.
        ItemStack shown = bp.kind() == PrintRecipes.Kind.REPAIR ? printer.base() : bp.resultStack();
        // Rendered at full brightness regardless of the block light; the position value seeds the
        // item render.
        mc.getItemRenderer().renderStatic(shown, ItemDisplayContext.FIXED,
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, pose, buffers, level,
                (int) printer.getBlockPos().asLong());
        pose.popPose();

        // no moving parts once it is finished
        if (done) return;

        // The top of the growing item, where the layer plane and beam end.
        float layer = BED + SIZE * k;
        // The head sweeps sideways between 0.22 and 0.78 across the bed.
        float headX = 0.22f + SIZE * (0.5f + 0.5f * (float) Math.sin(t * 0.35));
        float flick = 0.6f + 0.4f * (float) Math.sin(t * 1.3);

        VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
        Matrix4f m = pose.last().pose();
        // the plane of light at the current layer
        int weak = argb(0.22f * flick, 0.35f, 0.9f, 1f);
        horizontal(vc, m, 0.16f, 0.84f, layer,
                0.16f, 0.84f, weak);
        // the print head, and its beam down to the layer
        int hot = argb(0.9f, 0.6f, 1f, 1f);
        horizontal(vc, m, headX - 0.05f, headX + 0.05f, 0.84000003f, 0.42f, 0.58f, hot);
        vertical(vc, m, headX, 0.5f, layer, 0.84000003f, 0.012f, argb(0.75f * flick, 0.5f, 0.95f, 1f));

        // At most one particle per game tick even though render runs every frame.
        if (printer.lastFx != now) {
            printer.lastFx = now;
            BlockPos pos = printer.getBlockPos();
            level.addParticle(ParticleTypes.ENCHANTED_HIT,
                    pos.getX() + headX, pos.getY() + layer + 0.02, pos.getZ() + 0.5, 0.0, 0.01, 0.0);
        }
    }

    /**
     * Inputs are taken as 0..1 with no clamping; values outside that range corrupt neighbouring
     * channels.
     */
    private static int argb(float a, float r, float g, float b) {
        return ((int) (a * 255) << 24) | ((int) (r * 255) << 16)
                | ((int) (g * 255) << 8) | (int) (b * 255);
    }

    /** A horizontal quad in both windings, so it shows from either side. */
    private static void horizontal(VertexConsumer vc, Matrix4f m, float x0, float x1, float y,
                                   float z0, float z1, int color) {
        vc.addVertex(m, x0, y, z0).setColor(color);
        vc.addVertex(m, x0, y, z1).setColor(color);
        vc.addVertex(m, x1, y, z1).setColor(color);
        vc.addVertex(m, x1, y, z0).setColor(color);
        vc.addVertex(m, x1, y, z0).setColor(color);
        vc.addVertex(m, x1, y, z1).setColor(color);
        vc.addVertex(m, x0, y, z1).setColor(color);
        vc.addVertex(m, x0, y, z0).setColor(color);
    }

    /** Two crossed double-sided walls from (x,z,y0) to (x,z,y1) across the given width. */
    private static void vertical(VertexConsumer vc, Matrix4f m, float x, float z,
                                 float y0, float y1, float w, int color) {
        for (int i = 0; i < 2; i++) {
            float dx = i == 0 ? w : 0f, dz = i == 0 ? 0f : w;
            vc.addVertex(m, x - dx, y0, z - dz).setColor(color);
            vc.addVertex(m, x + dx, y0, z + dz).setColor(color);
            vc.addVertex(m, x + dx, y1, z + dz).setColor(color);
            vc.addVertex(m, x - dx, y1, z - dz).setColor(color);
            vc.addVertex(m, x - dx, y1, z - dz).setColor(color);
            vc.addVertex(m, x + dx, y1, z + dz).setColor(color);
            vc.addVertex(m, x + dx, y0, z + dz).setColor(color);
            vc.addVertex(m, x - dx, y0, z - dz).setColor(color);
        }
    }
}
