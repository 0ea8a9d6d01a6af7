package dev.dratalio.client;

import dev.dratalio.ClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Rotational inertia of the view. When the ship's frame snaps by more than a
 * few degrees, or the player is moved far in one frame, the jump is absorbed
 * into a corrective rotation that decays exponentially back to identity, so
 * the VISIBLE view turns smoothly instead of snapping.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class ViewTransition {
    private ViewTransition() {
    }

    /**
     * Time constant of the decay in seconds: the correction falls to about 37% in 0.35 s.
     */
    private static final float TAU = 0.35F;
    private static final float FRAME_JUMP_DEG = 5.0F;
    private static final double POS_JUMP = 4D;

    /** Correction still applied on top of the view; decays toward identity. */
    private static final Quaternionf residual = new Quaternionf();
    private static Quaternionf lastFrame;
    private static Quaternionf lastShown;
    private static Vec3 lastPlayer;
    private static long lastTime = -1L;

    /**
     * LOWEST priority, so it runs after other camera handlers (such as the shake) and works on
     * their final angles.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !ClientConfig.VIEW_TRANSITION.get()) {
            reset();
            return;
        }
        long now = System.nanoTime();
        // The first frame gets dt 0; dt is capped at 0.25 s so a stall cannot wipe out the
        // correction in one step.
        float dt = lastTime < 0 ? 0F : (float) Math.min(0.25, (now - lastTime) / 1e9D);
        lastTime = now;

        FlightClient.Pose pose = FlightClient.pose();
        // No flight pose means an identity frame, so only position jumps can trigger.
        Quaternionf frame = pose != null ? new Quaternionf(pose.rot()) : new Quaternionf();
        Quaternionf view = fromAngles(event.getYaw(), event.getPitch(), event.getRoll());
        Vec3 player = mc.player.position();

        // A snap of the ship's frame, or a long-range teleport.
        boolean jump = lastFrame != null
                && (angle(lastFrame, frame) > FRAME_JUMP_DEG
                || (lastPlayer != null && lastPlayer.distanceToSqr(player) > POS_JUMP * POS_JUMP));
        if (jump && lastShown != null && valid(view) && valid(frame)) {
            // Build the residual that would have kept the same VISIBLE view
            // if the frame had not jumped.
            Quaternionf r = new Quaternionf(frame).mul(view).invert().mul(lastShown);
            if (valid(r)) {
                residual.set(r.normalize());
            }
        }
        // Exponential decay toward identity.
        if (dt > 0) {
            // Slerp fraction 1 - exp(-dt/TAU): at 60 fps, dt = 0.0167, giving about 0.047 of the
            // way to identity each frame.
            float decay = 1F - (float) Math.exp(-dt / TAU);
            residual.slerp(new Quaternionf(), decay).normalize();
        }
        lastFrame = frame;
        lastPlayer = player;
        // Below 0.05 degrees the residual is snapped to identity and the event angles are left as
        // they are.
        if (angle(residual, new Quaternionf()) < 0.05F) {
            residual.identity();
            lastShown = new Quaternionf(frame).mul(view);
            return;
        }

        Quaternionf shown = new Quaternionf(view).mul(residual).normalize();
        // Stored in world terms, with the frame included, so the next jump can be matched against
        // it.
        lastShown = new Quaternionf(frame).mul(shown);
        float[] a = toAngles(shown);
        // Non-finite angles leave the event unchanged for this frame; the state is already
        // updated.
        if (Float.isNaN(a[0]) || Float.isNaN(a[1]) || Float.isNaN(a[2])) {
            return; // degenerate angles: leave the original ones
        }
        event.setYaw(a[0]);
        event.setPitch(a[1]);
        event.setRoll(a[2]);
    }

    /** Forward-right-up basis for vanilla angles (yaw, pitch, roll). */
    static Quaternionf fromAngles(float yawDeg, float pitchDeg, float rollDeg) {
        double y = Math.toRadians(yawDeg);
        double p = Math.toRadians(pitchDeg);
        double r = Math.toRadians(rollDeg);
        // Forward for vanilla yaw and pitch: yaw 0 and pitch 0 face +Z, and positive pitch looks
        // down (negative Y).
        Vector3f f = new Vector3f((float) (-Math.sin(y) * Math.cos(p)), (float) -Math.sin(p),
                (float) (Math.cos(y) * Math.cos(p)));
        Vector3f u0 = new Vector3f((float) (-Math.sin(y) * Math.sin(p)), (float) Math.cos(p),
                (float) (Math.cos(y) * Math.sin(p)));
        Vector3f r0 = new Vector3f(f).cross(u0);
        // Roll turns the zero-roll up vector about forward, toward the right axis.
        Vector3f u = new Vector3f(u0).mul((float) Math.cos(r)).add(new Vector3f(r0).mul((float) Math.sin(r)));
        Vector3f right = new Vector3f(f).cross(u);
        Vector3f back = new Vector3f(f).negate(); // vanilla Axis.POSITIVE_Z = -forward
        // Columns are right, up, back, so the matrix maps camera axes (-Z forward) into world
        // space.
        return new Matrix3f(right, u, back).getNormalizedRotation(new Quaternionf());
    }

    /** Extracts the vanilla camera angles (yaw, pitch, roll) from a rotation. */
    static float[] toAngles(Quaternionf q) {
        Vector3f f = q.transform(new Vector3f(0, 0, -1));
        Vector3f u = q.transform(new Vector3f(0, 1, 0));
        // Clamped, since rounding can push |f.y| just past 1 and asin would return NaN.
        float pitch = (float) Math.toDegrees(Math.asin(Math.max(-1F, Math.min(1F, -f.y))));
        float yaw = (float) Math.toDegrees(Math.atan2(-f.x, f.z));
        // Reference tilt for this pair (yaw, pitch at roll 0) to measure roll.
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        Vector3f u0 = new Vector3f((float) (-Math.sin(y) * Math.sin(p)), (float) Math.cos(p),
                (float) (Math.cos(y) * Math.sin(p)));
        Vector3f r0 = new Vector3f(f).cross(u0);
        // Roll is the signed angle of the actual up vector from the zero-roll up, inverting
        // fromAngles.
        float roll = (float) Math.toDegrees(Math.atan2(u.dot(r0), u.dot(u0)));
        return new float[]{yaw, pitch, roll};
    }

    private static float angle(Quaternionf a, Quaternionf b) {
        // Absolute dot product, so q and -q count as the same rotation.
        float d = Math.abs(a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w);
        // Clamped to 1 so rounding cannot give acos a NaN.
        return (float) Math.toDegrees(2.0D * Math.acos(Math.min(1F, d)));
    }

    private static boolean valid(Quaternionf q) {
        return Float.isFinite(q.x) && Float.isFinite(q.y) && Float.isFinite(q.z) && Float.isFinite(q.w);
    }

    private static void reset() {
        residual.identity();
        lastShown = null;
        lastFrame = null;
        lastPlayer = null;
        lastTime = -1L;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }
}
