package dev.dratalio.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.dratalio.abyss.TrueAbyss;
import dev.dratalio.compat.Iris;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;

/** A vertical glow at the voyager site, visible from afar. Each of the {@code SLICES} segments is drawn as
 *  two additive quads fanning sideways from the center line, bright at the center and clear at the edges,
 *  with alpha following {@link #rise} up the height. Depth writes are off, so the slices add up. Strength
 *  grows with distance from the site and gently pulses. Drawn only in the True Abyss without a shader pack,
 *  once a site is set through {@link VoyagerBeacon#setSite}. <p>
 *  <b>Far-plane clamp:</b> the width grows with distance ({@code half = max(2.5, d*0.006)}). When the slant
 *  range exceeds {@code 0.8 · far} (the far plane read from the projection matrix via
 *  {@link SpaceRenderer#farPlane}), the whole beacon is pulled in along the view ray and its width and height
 *  are scaled by the same factor, so it keeps its on-screen size and position instead of being clipped. */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class VoyagerBeacon {
    private static final float HEIGHT = 180f;
    /** Minimum half width in blocks; the beacon widens with distance. */
    private static final float HALF_WIDTH = 2.5f;
    /** Distance bands: not drawn inside the near edge, full strength at the far edge. */
    private static final float[] NEAR_FADE = {18f, 60f};
    private static final float PEAK = 0.7f;
    private static final int RGB = 0xFFFDF2;
    private static final int SLICES = 8;

    /** The site, set through {@link #setSite}; cleared on logout. */
    private static BlockPos site;

    private VoyagerBeacon() {}

    public static void setSite(BlockPos pos) { site = pos; }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) { site = null; }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        var mc = Minecraft.getInstance();
        if (site == null || mc.level == null || !TrueAbyss.is(mc.level) || Iris.packActive()) return;

        Vec3 cam = event.getCamera().getPosition();
        // The foot sits at the block's horizontal center but at its bottom face; ry measures to
        // that foot.
        double rx = site.getX() + 0.5 - cam.x, ry = site.getY() - cam.y, rz = site.getZ() + 0.5 - cam.z;
        double d = Math.sqrt(rx * rx + rz * rz);
        if (d < NEAR_FADE[0]) return; // too close to the site

        // Strength by range (0 → PEAK), times a slow pulse.
        float near = (float) Math.min(1, (d - NEAR_FADE[0]) / (NEAR_FADE[1] - NEAR_FADE[0]));
        float breathe = 0.85f + 0.15f * (float) Math.sin(Util.getMillis() / 1000.0 * 1.3);
        float alpha = PEAK * near * near * (3f - 2f * near /* smoothstep: gentle in AND out */) * breathe;

        // Far-plane clamp: pull the whole beacon in to 0.8·far along the view ray, scaling its size to match.
        double proxy = SpaceRenderer.farPlane(event.getProjectionMatrix()) * 0.8;
        // The slant range is taken to the beacon's midheight, half of HEIGHT above the foot, so
        // the clamp reacts to the middle rather than the base.
        double slant = Math.sqrt(d * d + (ry + 90) * (ry + 90));
        // k == 1 within range, so normal distances keep their exact geometry.
        float k = slant > proxy ? (float) (proxy / slant) : 1f;
        // Width grows past the minimum once d exceeds about 417 blocks, since 417 × 0.006 ≈ 2.5.
        float half = (float) Math.max(HALF_WIDTH, d * 0.006) * k;
        // A unit vector perpendicular to the horizontal camera-to-site direction; d is at least
        // NEAR_FADE[0] here, so the division never sees zero.
        float sx = (float) (-rz / d) * half, sz = (float) (rx / d) * half; // horizontal camera-right

        float bx = (float) rx * k, by = (float) ry * k, bz = (float) rz * k;
        float h = HEIGHT * k;

        var mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.set(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        RenderSystem.enableBlend();
        // Additive blending: each quad only brightens what is behind it, so overlapping slices and
        // fins sum.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Without this the first fin would write depth and hide the second where they overlap.
        RenderSystem.depthMask(false);
        // Fins may face either way depending on side and view, so back faces must be drawn too.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int r = (RGB >> 16) & 0xFF, g = (RGB >> 8) & 0xFF, b = RGB & 0xFF;
        for (int i = 0; i < SLICES; i++) {
            float t0 = i / (float) SLICES, t1 = (i + 1) / (float) SLICES;
            float a0 = alpha * rise(t0), a1 = alpha * rise(t1);
            float y0 = by + h * t0, y1 = by + h * t1;
            // The edge vertices carry zero alpha and the center ones carry the slice alpha, so
            // color interpolates from bright center to clear edge.
            for (int side = -1; side <= 1; side += 2) { // left then right fin of the cross-quad
                bb.addVertex(bx + side * sx, y0, bz + side * sz).setColor(r, g, b, 0);
                bb.addVertex(bx, y0, bz).setColor(r, g, b, Math.round(a0 * 255));
                bb.addVertex(bx, y1, bz).setColor(r, g, b, Math.round(a1 * 255));
                bb.addVertex(bx + side * sx, y1, bz + side * sz).setColor(r, g, b, 0);
            }
        }
        BufferUploader.drawWithShader(bb.buildOrThrow());

        // Restores the state changed above in reverse so later passes see defaults.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        mv.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /** Vertical alpha profile: a quick rise at the foot, then a long taper to zero at the top. */
    private static float rise(float t) {
        // Reaches full strength at t = 1/12; by the first slice top (t = 0.125) the foot factor is
        // already 1.
        float foot = Math.min(1f, t * 12f);
        float top = (1f - t);
        // Example: t = 0.5 gives 1 × 0.25 = 0.25; t = 1 gives zero, so the top edge always fades
        // out.
        return foot * top * top;
    }
}
