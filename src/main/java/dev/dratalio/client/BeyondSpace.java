package dev.dratalio.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.dratalio.ClientConfig;
import dev.dratalio.compat.Iris;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Draws the Beyond sky as a sphere around the ship while a {@link JumpEffect.Beyond} is active:
 * after entities in the level render, sized to enclose the camera and the ship, and depth-tested
 * so nearby geometry stays in front of it.
 *
 * <p>{@link #drawScreen()} repaints the last drawn sky over the screen when the level render
 * did not run this frame.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class BeyondSpace {

    /**
     * MARGIN pads the sphere beyond the camera and ship; MIN_RADIUS keeps it from getting too
     * small for a tiny ship near the centre.
     */
    private static final float MARGIN = 4f, MIN_RADIUS = 12f;

    private static ShaderInstance shader;
    private static Vec3 center;
    private static float shipRadius;
    private static Vec3 rel;            // last-known camera offset from centre, to re-anchor on teleport
    private static Level lastLevel;     // a level swap means the camera was moved
    /**
     * Holds re-anchoring for 2 frames after a move, since the camera position may still jump
     * during those frames.
     */
    private static int settle;          // frames to keep re-anchoring after a move
    // the last frame actually drawn, replayed by drawScreen
    private static Matrix4f lastView;
    private static Matrix4f lastProj;
    private static float lastBubble;
    private static long frame;
    /**
     * -1 never equals a frame count, so drawScreen repaints until the level pass has drawn once.
     */
    private static long drawnFrame = -1;

    private BeyondSpace() {
    }

    static void setShader(ShaderInstance s) {
        shader = s;
    }

    /** Anchors the sky at the ship's centre, with the ship's radius for sizing the sphere. */
    static void begin(Vec3 shipCenter, float radius) {
        center = shipCenter;
        // Radius of at least 1 so the bubble size never collapses for a zero or negative ship
        // radius.
        shipRadius = Math.max(1f, radius);
        // The offset is forgotten on a new anchor; until a frame outside a move records it, dist
        // is 0.
        rel = null;
        settle = 0;
        lastLevel = Minecraft.getInstance().level;
    }

    /** Counts rendered frames, so drawScreen can tell whether the level pass drew this one. */
    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre event) {
        // Incremented before rendering, so drawnFrame == frame means the level pass drew this
        // exact frame.
        frame += 1;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        center = null;
        rel = null;
        lastLevel = null;
        lastProj = null;
        lastView = null;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || Iris.packActive()) {
            return; // not drawn here while an Iris shader pack is active
        }
        render(event);
    }

    static void render(RenderLevelStageEvent event) {
        JumpEffect.Beyond b = JumpEffect.beyond();
        Minecraft mc = Minecraft.getInstance();
        if (b == null || shader == null || center == null || mc.level == null || !SpaceRenderer.ready()) {
            return;
        }
        Vec3 cam = event.getCamera().getPosition();
        // A non-finite camera would poison centre, offset and matrices; skip the frame instead.
        if (!Double.isFinite(cam.x) || !Double.isFinite(cam.y) || !Double.isFinite(cam.z)) {
            return;
        }
        // A level swap or the loading screen means the camera was teleported: move the centre
        // along with it, keeping the last known offset, instead of tracking the jump.
        boolean moving = mc.level != lastLevel || mc.screen instanceof ReceivingLevelScreen;
        if (moving || settle > 0) {
            if (rel != null) {
                center = cam.subtract(rel);
            }
            // A fresh move restarts the 2-frame window; otherwise it counts down to normal
            // tracking.
            settle = moving ? 2 : settle - 1;
        } else {
            // Only frames outside a move update the offset, so a teleport keeps the pre-teleport
            // offset.
            rel = cam.subtract(center);
        }
        lastLevel = mc.level;
        float dist = rel == null ? 0f : (float) rel.length();
        Matrix4f view = SpaceRenderer.view(event);
        Matrix4f proj = event.getProjectionMatrix();
        if (!view.isFinite() || !proj.isFinite()) {
            return;
        }
        // large enough to enclose camera and ship, but inside the far plane
        float far = SpaceRenderer.farPlane(proj);
        // Example: offset 20, ship radius 8 gives 32, unless 0.9 of the far plane is smaller.
        float bubble = Math.min(Math.max(MIN_RADIUS, dist + shipRadius + MARGIN), far * 0.9f);
        // kept for drawScreen
        lastView = new Matrix4f(view);
        lastProj = new Matrix4f(proj);
        lastBubble = bubble;
        draw(view, proj, bubble, b, true);
        drawnFrame = frame;
    }

    /**
     * Repaints the last drawn sky, without depth testing, when the level pass did not draw it
     * this frame. Returns whether a Beyond effect is active.
     */
    static boolean drawScreen() {
        JumpEffect.Beyond b = JumpEffect.beyond();
        if (b == null || shader == null) {
            return false;
        }
        // Only replays when the level pass did not draw this frame and one frame has been
        // recorded.
        if (drawnFrame != frame && lastView != null && SpaceRenderer.ready()) {
            // Depth is off because the replay runs outside the level pass, where the depth buffer
            // does not hold this frame's scene.
            RenderSystem.disableDepthTest();
            draw(lastView, lastProj, lastBubble, b, false);
            RenderSystem.enableDepthTest();
        }
        return true;
    }

    private static void draw(Matrix4f view, Matrix4f proj, float bubble, JumpEffect.Beyond b, boolean world) {

        Vec3 axis = b.heading();
        if (!Double.isFinite(axis.x) || !Double.isFinite(axis.y) || !Double.isFinite(axis.z)
                || axis.lengthSqr() < 1.0e-8) {
            return;
        }
        axis = axis.normalize();
        ShaderInstance sh = shader;
        sh.safeGetUniform("Axis").set((float) axis.x, (float) axis.y, (float) axis.z);
        sh.safeGetUniform("Flow").set(b.phase(), b.stretch(), b.opacity(), b.light());
        // the time value wraps every hour to keep float precision
        sh.safeGetUniform("Motion").set(
                (float) (2600.0 * b.stretch() * 0.025),
                (Util.getMillis() % 3_600_000L) / 1000.0f,
                b.turbulence(),
                b.seed());
        sh.safeGetUniform("Glow").set(b.destination(), b.rear(), b.frameAdvance(),
                ClientConfig.BEYOND_CURRENT.get() ? 1f : 0f);
        // no mass data uploads zeros
        float[] m = b.mass();
        if (m != null) {
            sh.safeGetUniform("Mass").set(m[0], m[1], m[2], m[3]);
        } else {
            sh.safeGetUniform("Mass").set(0f, 0f, 0f, 0f);
        }
        if (world) {
            RenderSystem.enableDepthTest(); // so nearby geometry stays in front
        }
        // write depth only in the level pass and when mostly opaque
        RenderSystem.depthMask(world && b.opacity() > 0.5f);
        RenderSystem.disableCull();                  // visible from inside the sphere
        RenderSystem.enableBlend();
        // Premultiplied-alpha blend: the shader output adds colour and darkens what is behind by
        // its alpha.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);

        SpaceRenderer.drawMesh(SpaceRenderer.sphere(), sh, new Matrix4f(view).scale(bubble), proj);

        // Restores the default GL state so later renderers are not affected.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }
}
