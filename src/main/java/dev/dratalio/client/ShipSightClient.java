package dev.dratalio.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.dratalio.ClientConfig;
import dev.dratalio.compat.Iris;
import dev.dratalio.flight.ShipFxPayload;
import dev.dratalio.flight.ShipGhostPayload;
import dev.dratalio.flight.ShipModelPayload;
import dev.dratalio.flight.ShipSight;
import dev.dratalio.flight.ShipSightPayload;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client view of other ships: block models posed from telemetry smoothed through a small jitter
 * buffer, exhaust trails, one-shot effects with sounds and particles, and camera shake near them.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class ShipSightClient {
    /** Render lag behind the newest telemetry sample, in ticks. */
    private static final double DELAY = 3.0;

    /** How long a trail point lives, in milliseconds. */
    public static final long TRAIL_MS = 1800L;

    /** Speed above which a ship leaves a trail. */
    private static final double TRAIL_SPEED = 40.0;

    /** One-shot effect lifetime, in milliseconds. */
    private static final long FX_MS = 1700L;

    /** Packed full-bright light for model blocks. */
    private static final int FULL_BRIGHT = 0xF000F0;

    private static final Map<Integer, ShipModelPayload> MODELS = new HashMap<>();
    private static final Map<Integer, Seen> SEEN = new HashMap<>();
    private static final List<Fading> FADING = new ArrayList<>();
    private static final List<Fx> FX = new ArrayList<>();
    /** Frame clock for the jitter buffer, in nanoseconds; negative until the first update runs. */
    private static long lastFrame = -1;

    public static final class Trail {
        final ArrayDeque<double[]> points = new ArrayDeque<>(); // x, y, z, millis, width
        final int rgb;
        final long life;

        public Trail(int rgb, long life) {
            this.rgb = rgb;
            this.life = life;
        }

        /** Appends a point, at most one per 25 ms, keeping the newest 160. */
        public void add(Vec3 p, double width, long now) {
            double[] last = points.peekLast();
            if (last != null && now - (long) last[3] < 25) return;
            points.addLast(new double[]{p.x, p.y, p.z, now, width});
            while (points.size() > 160) points.pollFirst();
        }

        /** Drops points older than the lifetime. */
        void prune(long now) {
            while (!points.isEmpty() && now - (long) points.peekFirst()[3] > life) points.pollFirst();
        }

        public boolean empty() {
            return points.isEmpty();
        }
    }

    /** One ship's telemetry history and its jitter-buffer render clock. `rate` is the smoothed
     *  estimate of the sender's ticks per second; `clock` is the current render time in sender ticks. */
    private static final class Seen {
        final ArrayDeque<ShipSightPayload> states = new ArrayDeque<>();
        /** Recent (arrival-nanos, sender-tick) pairs for the rate estimate. */
        final ArrayDeque<long[]> arrivals = new ArrayDeque<>();
        double clock = Double.NaN;
        double rate = 20.0;
        final Trail trail = new Trail(0x9FD8FF, TRAIL_MS);
        long lastMs;
    }

    /** A slot's interpolated position and rotation, with the newest sample's velocity. */
    public record Sample(Vec3 pos, Quaternionf rot, Vec3 vel) {}


    /** A vanished ship's last trail, fading out in its own system's frame. */
    private record Fading(Trail trail, String system) {}

    private record Fx(ShipFxPayload p, long start) {}


    private ShipSightClient() {}

    // == Telemetry in ==
    /** Records a ship's model, replacing any earlier one for the slot. */
    public static void receive(ShipModelPayload p) {
        MODELS.put(p.slot(), p);
    }

    /** Adds a ship sample to that ship's jitter buffer, restarting the buffer when the system changes
     *  or the tick jumps back by more than 20. A sample no newer than the last one replaces it.
     *  Arrival is timestamped for the rate estimate. */
    public static void receive(ShipSightPayload p) {
        // A gone packet removes the slot. Any non-empty trail is moved into FADING along with the
        // system of the last sample, so it can keep fading in the right frame.
        if (p.gone()) {
            Seen s = SEEN.remove(p.slot());
            ShipSightPayload last = s == null ? null : s.states.peekLast();
            if (last != null && !s.trail.empty()) FADING.add(new Fading(s.trail, last.system()));
            MODELS.remove(p.slot());
            return;
        }
        Seen t = SEEN.computeIfAbsent(p.slot(), k -> new Seen());
        ShipSightPayload last = t.states.peekLast();
        // The tick may step back by up to 20 before the buffer is reset; smaller reversals are
        // treated as reordered or repeated packets.
        if (last != null && (!last.system().equals(p.system()) || p.tick() < last.tick() - 20)) {
            // The ship changed system or started over: the old samples no longer connect.
            t.states.clear();
            t.arrivals.clear();
            t.clock = Double.NaN;
        } else if (last != null && p.tick() <= last.tick()) {
            // No newer than the last sample: this packet takes its place.
            t.states.pollLast();
        }
        t.states.addLast(p);
        while (t.states.size() > 24) t.states.pollFirst();
        t.arrivals.addLast(new long[]{System.nanoTime(), p.tick()});
        while (t.arrivals.size() > 40) t.arrivals.pollFirst();
        // Only a fresh or reset buffer seeds the clock, placing it DELAY ticks behind the first
        // sample.
        if (Double.isNaN(t.clock)) t.clock = p.tick() - DELAY;
        // The arrival time in milliseconds is used by renderModels to hide a ship once it has been
        // silent for more than 2 s.
        t.lastMs = Util.getMillis();
    }

    public static void receive(ShipFxPayload p) {
        // The effect is queued even when it lies outside the client's world, so the sound and
        // particles are skipped but a later render in that system can still draw it.
        FX.add(new Fx(p, Util.getMillis()));
        Minecraft mc = Minecraft.getInstance();
        Vec3 at = mc.level == null ? null : toWorld(p.system(), new Vec3(p.x(), p.y(), p.z()));
        if (at == null) return; // not where the client is
        SoundEvent sound = switch (p.kind()) {
            case "jump_out" -> SoundEvents.BEACON_DEACTIVATE;
            case "jump_in", "arrive" -> SoundEvents.BEACON_POWER_SELECT;
            case "boost" -> SoundEvents.BEACON_ACTIVATE;
            default -> null;
        };
        if (sound != null) mc.level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.AMBIENT,
                4f, "boost".equals(p.kind()) ? 1.5f : 0.6f, false);
        if ("liftoff".equals(p.kind()) || "touchdown".equals(p.kind())) {
            // Liftoff and touchdown kick up a ring of dust.
            for (int i = 0; i < 40; i++) {
                double a = i * Math.PI * 2 / 40;
                double r = p.size() * 0.8 + (i % 4);
                mc.level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, at.x + Math.cos(a) * r,
                        at.y - p.size() * 0.3, at.z + Math.sin(a) * r, Math.cos(a) * 0.12, 0.02, Math.sin(a) * 0.12);
            }
            return;
        }
        // A dive has no burst of particles, only its flash.
        int n = "dive".equals(p.kind()) ? 0 : 28;
        for (int i = 0; i < n; i++) {
            // The burst spreads over 28 directions: 4 turns of 7 elevation steps between -90° and
            // about +64°, at three speeds from 0.4 to 0.9.
            double a = i * Math.PI * 2 / n, b = (i % 7 / 7.0) * Math.PI - Math.PI / 2, sp = 0.4 + 0.25 * (i % 3);
            mc.level.addParticle("jump_out".equals(p.kind()) ? ParticleTypes.FIREWORK : ParticleTypes.END_ROD,
                    at.x, at.y, at.z, Math.cos(a) * Math.cos(b) * sp, Math.sin(b) * sp, Math.sin(a) * Math.cos(b) * sp);
        }
    }

    /** The star system the client is in: its flight system when flying, else the one for its
     *  current dimension. */
    private static StarSystemDef here() {
        Minecraft mc = Minecraft.getInstance();
        FlightClient.Pose own = FlightClient.pose();
        return own != null ? own.system() : mc.level == null ? null : Planets.systemBySpace(mc.level.dimension());
    }

    /** Maps a received point into the client's world: an empty system passes through, a dimension
     *  key ("@...") passes only when the client is in it, the client's own star system maps through
     *  its flight pose; anything else is null. */
    static Vec3 toWorld(String system, Vec3 p) {
        // An empty system string means the point is already in client coordinates.
        if (system.isEmpty()) return p;
        // A dimension key: the point is already in world coordinates.
        if (system.startsWith("@")) return inWorld(system) ? p : null;
        StarSystemDef here = here();
        if (here == null || !here.id().equals(system)) return null;
        FlightClient.Pose own = FlightClient.pose();
        // When the client is not flying, star-system coordinates are used as they are.
        return own != null ? own.toWorld(p) : p;
    }

    /** Whether the client stands in the dimension a system key names ("@namespace:path"). */
    private static boolean inWorld(String system) {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.level.dimension().location().toString().equals(system.substring(1));
    }

    // == Interpolated poses ==

    /** The slot's interpolated pose this frame, or null when nothing has been received for it. */
    public static Sample pose(int slot) {
        Seen t = SEEN.get(slot);
        return t == null || t.states.isEmpty() ? null : sample(t);
    }

    /** A sample direction into world axes: through the client's flight pose when it has one and the
     *  system is not empty. */
    private static Vec3 dirToWorld(String system, Vec3 d) {
        // Only directions from a named system are rotated; an empty system passes the direction
        // through unchanged.
        FlightClient.Pose own = system.isEmpty() ? null : FlightClient.pose();
        return own != null ? own.toBlock(d) : d;
    }

    // == The render clock ==

    /** Advances every slot's render clock toward its newest sample minus the delay. */
    static void advanceClock() {
        long now = System.nanoTime();
        // The first frame advances by zero, and a frame gap is capped at 0.25 s, so a stall or a
        // pause cannot fling the render clocks forward in one step.
        double dt = lastFrame < 0 ? 0 : Math.min(0.25, (now - lastFrame) / 1e9);
        lastFrame = now;
        for (Seen t : SEEN.values()) {
            ShipSightPayload last = t.states.peekLast();
            if (last == null) continue;
            // Rate estimate: sender ticks per real second across the arrival window.
            long[] first = t.arrivals.peekFirst(), recent = t.arrivals.peekLast();
            // The rate is only measured once the arrival window spans more than 0.4 s; a shorter
            // span would turn network bunching into wild rates.
            if (first != null && recent != null && recent[0] - first[0] > 400_000_000L) {
                double measured = (recent[1] - first[1]) / ((recent[0] - first[0]) / 1e9);
                // The measured rate is clamped to 4..30 ticks per second and blended in at a
                // weight of twice the frame time, at most 1. At 60 fps the weight is about 0.033,
                // so a change settles over roughly half a second.
                t.rate += (Mth.clamp(measured, 4, 30) - t.rate) * Math.min(1.0, dt * 2.0);
            }
            double target = last.tick() - DELAY;
            // A gap of more than 10 ticks between target and clock is not smoothed. The clock
            // jumps straight onto the target, so a long stall never plays back as a fast-forward.
            if (Double.isNaN(t.clock) || Math.abs(target - t.clock) > 10) {
                t.clock = target; // first frame, or a far jump: lock on
            } else {
                t.clock += dt * t.rate;                               // flow at the estimated rate
                // This eases out about 1 - e^(-dt/0.8) of the error each frame. At 60 fps that is
                // about 2%, so drift from a wrong rate is pulled back over a second or so.
                t.clock += (target - t.clock) * (1 - Math.exp(-dt / 0.8)); // gently steer onto target
            }
        }
    }

    /** The slot's pose at `t.clock`: interpolate between the bracketing samples, or extrapolate past
     *  the newest on its velocity (at most 3 ticks), or hold the oldest sample. */
    private static Sample sample(Seen t) {
        // A NaN clock falls back to the newest sample's tick, so a pose is still defined before
        // advanceClock has run for this slot.
        double clock = Double.isNaN(t.clock) ? t.states.peekLast().tick() : t.clock;
        ShipSightPayload a = null, b = null;
        // This walks the samples in tick order. `a` ends as the last one at or before the clock
        // and `b` as the first one after it.
        for (ShipSightPayload st : t.states) {
            if (st.tick() <= clock) a = st;
            else { b = st; break; }
        }
        Vec3 pos;
        Quaternionf rot;
        // The clock is older than every buffered sample, so the oldest sample is held rather than
        // extrapolated backwards.
        if (a == null) {
            a = t.states.peekFirst();
            pos = new Vec3(a.x(), a.y(), a.z());
            rot = quat(a);
        } else if (b == null) {
            // Extrapolation is capped at 3 ticks, converted to seconds at 20 ticks per second, so
            // velocities are taken as blocks per second. At 5 ticks past the newest sample,
            // `ahead` is 3/20 = 0.15 s.
            double ahead = Math.min(3.0, clock - a.tick()) / 20.0; // extrapolate past the newest sample
            pos = new Vec3(a.x() + a.vx() * ahead, a.y() + a.vy() * ahead, a.z() + a.vz() * ahead);
            rot = quat(a);
        } else {
            // The tick gap is floored at 1 so two samples with equal ticks cannot divide by zero.
            float alpha = (float) ((clock - a.tick()) / Math.max(1, b.tick() - a.tick()));
            pos = new Vec3(a.x() + (b.x() - a.x()) * alpha, a.y() + (b.y() - a.y()) * alpha,
                    a.z() + (b.z() - a.z()) * alpha);
            // The result is normalized after slerp so float error cannot build up a scaled
            // rotation that would distort the model.
            rot = quat(a).slerp(quat(b), alpha).normalize();
        }
        ShipSightPayload n = t.states.peekLast(); // velocity from the newest sample
        return new Sample(pos, rot, new Vec3(n.vx(), n.vy(), n.vz()));
    }

    private static Quaternionf quat(ShipSightPayload p) {
        return new Quaternionf(p.qx(), p.qy(), p.qz(), p.qw()).normalize();
    }

    // == Rendering ==

    /**
     * Models after entities, effects after translucent blocks. Nothing is drawn while a shader pack
     * is active.
     */
    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (Iris.packActive()) return;
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            if (!idle()) renderModels(event);
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            if (!idle()) renderEffects(event);
        }
    }

    /** Nothing to draw: no ships, trails, effects, ghost trails or station work. */
    static boolean idle() {
        return SEEN.isEmpty() && FADING.isEmpty() && FX.isEmpty() && !ShipGhost.hasTrails()
                && StationSightClient.idle();
    }

    /** Draws models and effects in one pass. */
    static void render(RenderLevelStageEvent event) {
        if (idle()) return;
        renderModels(event);
        renderEffects(event);
    }

    /** Station models, then ship models; also records trail points for fast ships. */
    private static void renderModels(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        StationSightClient.render(event);
        long now = Util.getMillis();
        Vec3 cam = event.getCamera().getPosition();
        double proxy = SpaceRenderer.farPlane(event.getProjectionMatrix()) * 0.8;
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        StarSystemDef here = here();
        FlightClient.Pose own = FlightClient.pose();
        var blocks = mc.getBlockRenderer();

        for (var e : SEEN.entrySet()) {
            Seen t = e.getValue();
            ShipModelPayload model = MODELS.get(e.getKey());
            ShipSightPayload last = t.states.peekLast();
            // A ship needs a model and a sample, and must have had a sample within the last 2 s;
            // otherwise it is skipped without being removed.
            if (model == null || last == null || now - t.lastMs > 2000) continue;
            boolean world = last.system().startsWith("@");
            if (!(world ? inWorld(last.system())
                    : here != null && last.system().equals(here.id()))) continue; // other star system, other world

            Sample s = sample(t);
            // The trail starts at the bounds centre, rotated with the hull.
            BlockPos lo = model.boundsMin(), hi = model.boundsMax();
            Vector3f mid = new Vector3f((lo.getX() + hi.getX()) / 2f, (lo.getY() + hi.getY()) / 2f,
                    (lo.getZ() + hi.getZ()) / 2f);
            s.rot().transform(mid);
            float size = ShipSight.size(lo, hi);
            // Trail points are recorded in the ship's own system coordinates, not in camera space.
            // drawTrail maps them later, so a trail stays put as the viewer moves. With effects off
            // none is recorded, as nothing would draw or prune it.
            if (ClientConfig.SHIP_EFFECTS.get() && s.vel().length() > TRAIL_SPEED)
                t.trail.add(s.pos().add(mid.x, mid.y, mid.z), Math.max(1, size * 0.45), now);

            boolean view = own != null && !world;
            Vec3 at = view ? own.toWorld(s.pos()) : s.pos();
            // In a star system, the ship's rotation is taken into the client's flying frame by the
            // conjugate, which is the inverse for a unit quaternion, of the client's own rotation.
            Quaternionf rot = view ? new Quaternionf(own.rot()).conjugate().mul(s.rot()) : s.rot();
            // Checking the sum of the components catches a NaN or infinity in any one of them.
            if (!finite(at) || !Float.isFinite(rot.x + rot.y + rot.z + rot.w)) continue;
            if (!ClientConfig.SHIP_MODELS.get()) continue; // models off: the trail is still recorded
            drawModel(pose, buffers, blocks, model, at.subtract(cam), rot, proxy);
        }
        // The batch is flushed here so the models are drawn at this stage rather than later.
        buffers.endBatch();
    }

    /** Trails, faded trails of departed ships, ghost trails and one-shot effects, all in the
     *  lightning buffer. */
    private static void renderEffects(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (!ClientConfig.SHIP_EFFECTS.get()) return; // effects off: no trails, no flashes
        long now = Util.getMillis();
        Vec3 cam = event.getCamera().getPosition();
        double proxy = SpaceRenderer.farPlane(event.getProjectionMatrix()) * 0.8;
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
        Matrix4f m = pose.last().pose();

        for (Seen t : SEEN.values()) {
            ShipSightPayload last = t.states.peekLast();
            t.trail.prune(now);
            if (last != null) drawTrail(vc, m, t.trail, last.system(), cam, proxy, now);
        }
        for (Iterator<Fading> f = FADING.iterator(); f.hasNext(); ) {
            Fading fading = f.next();
            fading.trail().prune(now);
            // A faded trail is dropped once its last point has aged out.
            if (fading.trail().empty()) { f.remove(); continue; }
            drawTrail(vc, m, fading.trail(), fading.system(), cam, proxy, now);
        }
        ShipGhost.drawTrails(vc, m, cam, proxy, now);

        for (Iterator<Fx> it = FX.iterator(); it.hasNext(); ) {
            Fx fx = it.next();
            if (now - fx.start() > FX_MS) { it.remove(); continue; }
            drawFx(vc, m, fx, cam, proxy, now);
        }
        // Only the lightning buffer is flushed; effects all share that one render type.
        buffers.endBatch(RenderType.lightning());
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    /** Scale keeping things inside the far plane: past the proxy distance they are pulled in along
     *  the line of sight and shrunk by the same factor, so they keep their apparent size. */
    private static double near(Vec3 rel, double proxy) {
        double d = rel.length();
        // Example: with proxy 800 and a point 1600 away, the point is drawn at 800 and at half
        // size.
        return d > proxy ? proxy / d : 1.0;
    }

    /** Draws a ship model block by block at full brightness, rotated and scaled by `near`. */
    private static void drawModel(PoseStack pose, MultiBufferSource.BufferSource buffers, BlockRenderDispatcher blocks,
                                  ShipModelPayload model, Vec3 rel, Quaternionf rot, double proxy) {
        float k = (float) near(rel, proxy);
        ShipGhostPayload.Blocks b = model.blocks();
        pose.pushPose();
        pose.translate(rel.x * k, rel.y * k, rel.z * k);
        pose.scale(k, k, k);
        pose.mulPose(rot); // model axes into world axes
        for (int i = 0; i < b.positions().length; i++) {
            int st = b.states()[i];
            // A negative or too-large palette index is skipped instead of throwing.
            if (st < 0 || st >= b.palette().size()) continue; // unset or out-of-range palette index
            BlockState state = b.palette().get(st);
            int p = b.positions()[i];
            pose.pushPose();
            // The 0.5 offset centres each block on its packed position.
            pose.translate(ShipGhostPayload.unpackX(p) - 0.5f,
                    ShipGhostPayload.unpackY(p) - 0.5f, ShipGhostPayload.unpackZ(p) - 0.5f);
            blocks.renderSingleBlock(state, pose, buffers, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
            pose.popPose();
        }
        pose.popPose();
    }

    // == Effect geometry ==

    /** Draws a trail as a chain of bands, narrowing and fading with each point's age. Stops when a
     *  point cannot be placed in the client's world. */
    static void drawTrail(VertexConsumer vc, Matrix4f m, Trail trail, String system, Vec3 cam,
                          double proxy, long now) {
        // A trail needs two points to make a segment.
        if (trail.points.size() < 2) return;
        Vec3 prev = null;
        double prevW = 0, prevA = 0;
        for (double[] pt : trail.points) {
            Vec3 w = toWorld(system, new Vec3(pt[0], pt[1], pt[2]));
            if (w == null) return; // the trail's system is not in view
            Vec3 rel = w.subtract(cam);
            double k = near(rel, proxy);
            rel = rel.scale(k);
            double age = Math.min(1.0, (now - (long) pt[3]) / (double) trail.life);
            // Thins with age, floored against the distance so far trails stay visible; the squared
            // fade dies out sooner than the width.
            double width = pt[4] * k * (0.35 + 0.65 * (1 - age));
            // The width floor is 0.0025 of the distance: 1 block at 400 blocks away.
            width = Math.max(width, rel.length() * 0.0025);
            double alpha = (1 - age) * (1 - age);
            if (prev != null) band(vc, m, prev, rel, prevW, width, prevA, alpha, trail.rgb);
            prev = rel;
            prevW = width;
            prevA = alpha;
        }
    }

    /** One segment: a quad on each side of the centre line, opaque at the centre and clear at the
     *  edges, widened perpendicular to both the segment and the view direction. */
    static void band(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, double wa, double wb,
                      double alphaA, double alphaB, int rgb) {
        Vec3 seg = b.subtract(a);
        // Crossing the segment with the view direction gives the side vector. A segment seen
        // end-on gives a near-zero vector and is skipped.
        Vec3 side = seg.cross(a.add(b).scale(0.5)); // camera-relative midpoint as the view direction
        if (side.lengthSqr() < 1e-10) return;
        side = side.normalize();
        Vec3 sa = side.scale(wa), sb = side.scale(wb);
        // Trail alpha peaks at 200 of 255, so trails never go fully opaque.
        int ia = (int) (Mth.clamp(alphaA, 0, 1) * 200), ib = (int) (Mth.clamp(alphaB, 0, 1) * 200);
        quad(vc, m, a.add(sa), b.add(sb), b, a, 0, 0, ib, ia, rgb);
        quad(vc, m, a, b, b.subtract(sb), a.subtract(sa), ia, ib, 0, 0, rgb);
    }

    /** An alpha gradient across one quad, both windings. */
    static void quad(VertexConsumer vc, Matrix4f m, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                      int a0, int a1, int a2, int a3, int rgb) {
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        vertex(vc, m, p0, r, g, b, a0);
        vertex(vc, m, p1, r, g, b, a1);
        vertex(vc, m, p2, r, g, b, a2);
        vertex(vc, m, p3, r, g, b, a3);
        // The quad is emitted again in reverse order so it shows from both sides whatever the cull
        // setting.
        vertex(vc, m, p3, r, g, b, a3);
        vertex(vc, m, p2, r, g, b, a2);
        vertex(vc, m, p1, r, g, b, a1);
        vertex(vc, m, p0, r, g, b, a0);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Vec3 p, int r, int g, int b, int a) {
        vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setColor(r, g, b, a);
    }

    /** A 16-segment disc facing the camera, opaque at the centre and clear at the rim. */
    static void glow(VertexConsumer vc, Matrix4f m, Vec3 c, double radius, double alpha, int rgb) {
        if (radius <= 0 || alpha <= 0) return;
        Vec3 d = c.lengthSqr() < 1e-8 ? new Vec3(0, 0, 1) : c.normalize();
        // The helper axis is swapped when the direction is close to vertical, which keeps the
        // cross product from degenerating.
        Vec3 ax = d.cross(Math.abs(d.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
        Vec3 ay = d.cross(ax).normalize();
        int a = (int) (Mth.clamp(alpha, 0, 1) * 255);
        for (int i = 0; i < 16; i++) {
            double a0 = Math.PI * i / 8, a1 = Math.PI * (i + 1) / 8;
            Vec3 e0 = c.add(ax.scale(Math.cos(a0) * radius)).add(ay.scale(Math.sin(a0) * radius));
            Vec3 e1 = c.add(ax.scale(Math.cos(a1) * radius)).add(ay.scale(Math.sin(a1) * radius));
            // Each fan slice is a quad with its last vertex repeated, so it forms a triangle.
            quad(vc, m, c, e0, e1, e1, a, 0, 0, 0, rgb);
        }
    }

    /** One flash by kind, at the effect's point and along its direction, scaled by its size and
     *  fading over the effect's lifetime. */
    private static void drawFx(VertexConsumer vc, Matrix4f m, Fx fx, Vec3 cam, double proxy, long now) {
        ShipFxPayload p = fx.p();
        Vec3 w = toWorld(p.system(), new Vec3(p.x(), p.y(), p.z()));
        if (w == null) return; // not where the client is
        Vec3 dir = dirToWorld(p.system(), new Vec3(p.dx(), p.dy(), p.dz()));
        if (dir.lengthSqr() < 1e-8) dir = new Vec3(0, 1, 0);
        else dir = dir.normalize();
        Vec3 rel = w.subtract(cam);
        double k = near(rel, proxy);
        final Vec3 c = rel.scale(k);
        double t = (now - fx.start()) / 1000.0;
        double size = Math.max(2, p.size()) * k;
        double fade = Math.max(0, 1 - t / (FX_MS / 1000.0));
        switch (p.kind()) {
            case "jump_out" -> { // streak growing out along the direction, with a flash
                // The streak reaches its full 3000 blocks at 0.25 s, scaled like everything else
                // by `near`.
                double len = Math.min(1, t / 0.25) * 3000 * k;
                band(vc, m, c, c.add(dir.scale(len)), size * 0.9 * fade, size * 0.1, fade, 0, 0xCFE8FF);
                glow(vc, m, c, size * (1.5 + 3 * t), fade * fade, 0xE8F4FF);
            }
            case "jump_in" -> { // streak shrinking into the point, a flash and an expanding ring
                double len = Math.max(0, 1 - t / 0.35) * 3000 * k;
                if (len > 0) band(vc, m, c.subtract(dir.scale(len)), c, size * 0.1, size * 0.9, 0, 1, 0xCFE8FF);
                glow(vc, m, c, size * (1.2 + 2.5 * t), fade * fade, 0xE8F4FF);
                ring(vc, m, c, dir, size * (1 + 7 * t), size * 0.6, fade * 0.8, 0x9FD8FF);
            }
            case "dive" -> { // orange streak and flash
                band(vc, m, c, c.add(dir.scale(Math.min(1, t / 0.5) * 800 * k)), size * 0.8 * fade, size * 0.2, fade, 0, 0xFFA060);
                glow(vc, m, c, size * (1 + 2 * t), fade * fade, 0xFFC080);
            }
            case "liftoff", "touchdown" -> { return; } // these are shown as dust particles only
            default -> { // boost and any unknown kind: a flash and an expanding ring
                int rgb = "boost".equals(p.kind()) ? 0x9FD8FF : 0xE8F4FF;
                glow(vc, m, c, size * (1 + 3 * t), fade * fade, rgb);
                ring(vc, m, c, dir, size * (1 + 8 * t), size * 0.7, fade * 0.8, rgb);
            }
        }
    }

    /** A flat ring perpendicular to `axis`, opaque at radius `r` and clear at `r ± w`. */
    private static void ring(VertexConsumer vc, Matrix4f m, Vec3 c, Vec3 axis,
                              double r, double w, double alpha, int rgb) {
        Vec3 u = axis.cross(Math.abs(axis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
        Vec3 v = axis.cross(u).normalize();
        int a = (int) (Mth.clamp(alpha, 0, 1) * 200);
        for (int i = 0; i < 32; i++) {
            double a0 = Math.PI * i / 16, a1 = Math.PI * (i + 1) / 16;
            Vec3 d0 = u.scale(Math.cos(a0)).add(v.scale(Math.sin(a0)));
            Vec3 d1 = u.scale(Math.cos(a1)).add(v.scale(Math.sin(a1)));
            Vec3 in0 = c.add(d0.scale(Math.max(0, r - w))), in1 = c.add(d1.scale(Math.max(0, r - w)));
            Vec3 mid0 = c.add(d0.scale(r)), mid1 = c.add(d1.scale(r));
            Vec3 out0 = c.add(d0.scale(r + w)), out1 = c.add(d1.scale(r + w));
            quad(vc, m, in0, in1, mid1, mid0, 0, 0, a, a, rgb);
            quad(vc, m, mid0, mid1, out1, out0, a, a, 0, 0, rgb);
        }
    }

    // == Impact shake ==
    // Camera shake from nearby effects: strength by kind, falling off with distance and time.

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        if (FX.isEmpty()) return;
        long now = Util.getMillis();
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        float amp = 0;
        for (Iterator<Fx> it = FX.iterator(); it.hasNext(); ) {
            Fx fx = it.next();
            if (now - fx.start() > FX_MS) { it.remove(); continue; }
            ShipFxPayload p = fx.p();
            Vec3 w = toWorld(p.system(), new Vec3(p.x(), p.y(), p.z()));
            if (w == null) continue; // not where the client is
            double reach = 48 + p.size() * 6; // how far the shake carries, in blocks
            double d = w.distanceTo(cam);
            if (d >= reach) continue;
            long t = now - fx.start();
            // Sharp onset, long decay.
            float env = t < 150 ? t / 150f : Math.max(0, 1 - (t - 150) / 1100f);
            float base = switch (p.kind()) {
                case "jump_out" -> 1.6f;
                case "jump_in" -> 1.4f;
                case "boost" -> 1.2f;
                case "touchdown" -> 1.3f;
                case "liftoff" -> 0.9f;
                case "dive" -> 0.6f;
                default -> 1f;
            };
            // Contributions from all nearby effects add up. The total is not capped, so several
            // effects at once shake harder.
            amp += base * (float) (1.0 - d / reach) * env; // linear falloff: near loud, far faint
        }
        shake(event, amp);
    }

    /** Layered sines on the three axes. */
    static void shake(ViewportEvent.ComputeCameraAngles event, float amp) {
        // Amplitudes of 0.01 or less are ignored so a fading shake stops cleanly.
        if (amp <= 0.01f) return;
        double s = Util.getMillis() / 1000.0;
        // The sine frequencies are not whole multiples of each other, so the motion does not
        // visibly repeat.
        event.setYaw(event.getYaw() + amp * (float) (0.6 * Math.sin(s * 27.0) + 0.4 * Math.sin(s * 49.3 + 0.9)));
        event.setPitch(event.getPitch() + amp * (float) (0.6 * Math.sin(s * 33.1 + 1.7) + 0.4 * Math.sin(s * 44.7)));
        event.setRoll(event.getRoll() + amp * 0.5f * (float) Math.sin(s * 21.3 + 0.3));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // All client state is cleared at logout so ships from one server never appear on the next.
        MODELS.clear();
        SEEN.clear();
        FADING.clear();
        FX.clear();
    }

}
