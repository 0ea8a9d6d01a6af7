package dev.dratalio.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.dratalio.Dratalio;
import dev.dratalio.item.Grapple;
import dev.dratalio.item.GrappleHookEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The hook and the rope. The hook is drawn along a direction: while flying it
 * follows the line from the hand, otherwise it points into the face it hit.
 * The rope is a camera-facing strip of quads from the hook back to the owner's hand.
 */
public class GrappleHookRenderer extends EntityRenderer<GrappleHookEntity> {
    public GrappleHookRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @EventBusSubscriber(modid = "dratalio", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(Grapple.HOOK.get(), GrappleHookRenderer::new);
        }
    }

    /**
     * Texture is split in halves: u 0 to 0.5 for the body, 0.5 to 1 for the full-bright tips.
     */
    private static final ResourceLocation TEXTURE =
            Dratalio.id("textures/entity/grapple_hook.png");
    private static final int ROPE_SEGMENTS = 24;
    private static final float ROPE_WIDTH = 0.035f;

    @Override
    public ResourceLocation getTextureLocation(GrappleHookEntity entity) {
        return TEXTURE;
    }

    @Override
    public boolean shouldRender(GrappleHookEntity entity, Frustum frustum,
            double cx, double cy, double cz) {
        // No frustum culling: the rope reaches back to the owner, so it stays
        // visible even when the hook itself is off screen.
        return entity.owner() != null;
    }

    @Override
    public void render(GrappleHookEntity hook, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
        Player owner = hook.owner();
        if (owner == null) return;
        // No-cull type because the rope strip and hook faces are seen from both sides.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        Vec3 here = hook.getPosition(partial);     // the hook itself
        Vec3 hand = handPosition(owner, partial);
        // direction: flying follows the line from the hand, attached points into the hit face
        Vec3 dir = hook.state() == 0
                ? here.subtract(hand)
                : new Vec3(-hook.face().getStepX(), -hook.face().getStepY(), -hook.face().getStepZ());
        // Guards against normalising a zero vector when the hook sits at the hand.
        if (dir.lengthSqr() < 1.0e-6) dir = new Vec3(0, 0, 1);
        dir = dir.normalize();
        // hook mesh is modelled along +Z; rotate it onto the direction
        pose.pushPose();
        pose.mulPose(new Quaternionf().rotationTo(0, 0, 1, (float) dir.x, (float) dir.y, (float) dir.z));
        // Pulls the mesh back 0.12 so the tip, which ends at z 0.30, lands near the entity
        // position.
        pose.translate(0.0f, 0.0f, -0.12f);
        drawHook(pose, vc, light);
        pose.popPose();
        // rope relative to the hook — camera-facing strip, sagging in state 1
        Vec3 tail = dir.scale(-0.3);   // just behind the hook
        Vec3 to = hand.subtract(here);
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 eye = camera.getPosition().subtract(here);
        double length = to.subtract(tail).length();
        // Sag grows 0.06 per block of rope up to 1.5; a 10-block rope dips 0.6 at its middle.
        double sag = hook.state() == 1 ? Math.min(1.5, 0.06 * length) : 0.0;
        PoseStack.Pose last = pose.last();
        Vec3 prev = tail;
        for (int i = 1; i <= ROPE_SEGMENTS; i++) {
            double t = i / (double) ROPE_SEGMENTS;
            // 4t(1-t) is a parabola peaking at 1 at the midpoint and zero at both ends, so the
            // ends stay put.
            Vec3 p = tail.add(to.subtract(tail).scale(t)).add(0, -sag * 4.0 * t * (1.0 - t), 0);
            Vec3 seg = p.subtract(prev);
            // Width is taken across both the segment and the view line, so the strip faces the
            // camera.
            Vec3 side = seg.cross(eye.subtract(prev)).normalize().scale(ROPE_WIDTH);
            // A segment parallel to the view line gives a zero cross product and NaN; a fixed
            // sideways width is used instead.
            if (!Double.isFinite(side.x)) side = new Vec3(ROPE_WIDTH, 0, 0);
            // alternate the v range between neighbouring segments
            float v0 = (i % 2 == 0) ? 0.5f : 1.0f;
            float v1 = 1.5f - v0;
            quad(vc, last, prev.subtract(side), prev.add(side), p.add(side), p.subtract(side),
                    0, v0, 1, v1, light);
            prev = p;
        }
    }

    /** The throwing hand: camera-relative in the owner's own first person, beside
     *  the body elsewhere. */
    private static Vec3 handPosition(Player owner, float partial) {
        Minecraft mc = Minecraft.getInstance();
        // In first person the owner's body is not where the view model is, so the hand is placed
        // from the camera axes.
        if (owner == mc.player && mc.options.getCameraType().isFirstPerson()) {
            Camera camera = mc.gameRenderer.getMainCamera();
            Vector3f look = camera.getLookVector();
            Vector3f up = camera.getUpVector();
            Vector3f left = camera.getLeftVector();
            return camera.getPosition().add(
                    look.x() * 0.7 - left.x() * 0.38 - up.x() * 0.32,
                    look.y() * 0.7 - left.y() * 0.38 - up.y() * 0.32,
                    look.z() * 0.7 - left.z() * 0.38 - up.z() * 0.32);
        }
        float body = owner.yBodyRot * Mth.DEG_TO_RAD;
        double sin = Mth.sin(body), cos = Mth.cos(body);
        Vec3 feet = owner.getPosition(partial);
        double height = owner.isShiftKeyDown() ? 0.95 : 1.2;
        // Offsets to the body's side and forward at chest height, lower while sneaking.
        return feet.add(-cos * 0.36 - sin * 0.35, height, -sin * 0.36 + cos * 0.35);
    }

    /** Handle, shank, tip and three tines, modelled along +Z. */
    private static void drawHook(PoseStack pose, VertexConsumer vc, int light) {
        // handle
        box(pose, vc, -0.040f, -0.040f, -0.18f, 0.040f, 0.040f, 0.12f, 0, 0, 0.5f, 0.5f, light);
        // shank
        box(pose, vc, -0.065f, -0.065f, 0.12f, 0.065f, 0.065f, 0.20f, 0, 0, 0.5f, 0.5f, light);
        // tip, full bright
        box(pose, vc, -0.035f, -0.035f, 0.20f, 0.035f, 0.035f, 0.30f, 0.5f, 0, 1.0f, 0.5f, LightTexture.FULL_BRIGHT);
        // tines: three posts bent back from the head, each with a full-bright tip
        for (int i = 0; i < 3; i++) {
            pose.pushPose();
            // Three tines, 120 degrees apart around the shaft.
            pose.mulPose(new Quaternionf().rotationZ(i * 2.0f * (float) Math.PI / 3.0f));
            pose.translate(0.0f, 0.05f, 0.17f);
            // Tilted past 90 degrees so each tine points back toward the handle, like a barb.
            pose.mulPose(new Quaternionf().rotationX(-2.3f));
            box(pose, vc, -0.020f, 0.0f, -0.020f, 0.020f, 0.20f, 0.020f, 0, 0, 0.5f, 0.5f, light);
            pose.translate(0.0f, 0.20f, 0.0f);
            box(pose, vc, -0.022f, -0.010f, -0.022f, 0.022f, 0.04f, 0.022f, 0.5f, 0, 1.0f, 0.5f, LightTexture.FULL_BRIGHT);
            pose.popPose();
        }
    }

    /** A texture-mapped box in blocks, every face flat-shaded. */
    private static void box(PoseStack pose, VertexConsumer vc, float x0, float y0, float z0,
            float x1, float y1, float z1, float u0, float v0, float u1, float v1, int light) {
        PoseStack.Pose p = pose.last();
        Vec3 a = new Vec3(x0, y0, z0), b = new Vec3(x1, y0, z0), c = new Vec3(x1, y1, z0), d = new Vec3(x0, y1, z0);
        Vec3 e = new Vec3(x0, y0, z1), f = new Vec3(x1, y0, z1), g = new Vec3(x1, y1, z1), h = new Vec3(x0, y1, z1);
        // Faces are wound so the quad normal points out of the box.
        quad(vc, p, a, d, c, b, u0, v0, u1, v1, light);
        quad(vc, p, e, f, g, h, u0, v0, u1, v1, light);
        quad(vc, p, a, b, f, e, u0, v0, u1, v1, light);
        quad(vc, p, d, h, g, c, u0, v0, u1, v1, light);
        quad(vc, p, a, e, h, d, u0, v0, u1, v1, light);
        quad(vc, p, b, c, g, f, u0, v0, u1, v1, light);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose p, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            float u0, float v0, float u1, float v1, int light) {
        // The normal comes from the first corner's two edges; degenerate quads get an up normal
        // instead of NaN.
        Vec3 n = b.subtract(a).cross(d.subtract(a));
        if (n.lengthSqr() < 1.0e-12) n = new Vec3(0, 1, 0);
        n = n.normalize();
        vertex(vc, p, a, u0, v0, light, n);
        vertex(vc, p, b, u0, v1, light, n);
        vertex(vc, p, c, u1, v1, light, n);
        vertex(vc, p, d, u1, v0, light, n);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, Vec3 v, float u, float w,
            int light, Vec3 n) {
        vc.addVertex(p, (float) v.x, (float) v.y, (float) v.z)
                .setColor(255, 255, 255, 255)
                .setUv(u, w)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(p, (float) n.x, (float) n.y, (float) n.z);
    }
}
