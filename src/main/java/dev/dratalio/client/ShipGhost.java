package dev.dratalio.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.dratalio.ClientConfig;
import dev.dratalio.flight.ShipGhostPayload;
import dev.dratalio.flight.ShipSight;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Matrix4f;

/**
 * Client lift-off/landing illusion: the ship's blocks arrive with a palette and are rendered rising or descending
 * as a whole, with exhaust particles, a ground smoke ring, a trail and camera shake for onlookers. A crew member
 * riding the ship is held in place with movement input masked while the camera follows the lift.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class ShipGhost {

    private ShipGhost() {
    }

    private static final long LINGER_MS = 2000; // longest a landed ghost keeps rendering after touchdown
    private static final long ESCAPE_MS = 1600L;

    /**
     * One running lift-off or landing illusion. Bounds are computed once from the packed
     * positions; with an empty positions array all bounds stay 0, giving a one-block footprint at
     * the origin.
     */
    private static final class Ghost {
        final ShipGhostPayload data;
        final long start;
        final Level level;
        final Vec3 feet;           // crew's position at start, held while riding
        final Vec3 eye;            // crew's eye at start, the camera rides up from here
        final double baseX, baseY, baseZ; // footprint centre (XZ) and lowest layer (Y), relative to origin
        final double halfX, halfZ; // footprint half-extents for exhaust spread and trail width
        final float size;          // ship size, widens the camera-shake reach
        final ShipSightClient.Trail trail = new ShipSightClient.Trail(0xFFB060, ShipSightClient.TRAIL_MS);

        Ghost(ShipGhostPayload data, long start, Level level, Vec3 feet, Vec3 eye) {
            this.data = data;
            this.start = start;
            this.level = level;
            this.feet = feet;
            this.eye = eye;
            int minX = 0, minY = 0, minZ = 0, maxX = 0, maxY = 0, maxZ = 0;
            for (int i = 0; i < data.positions().length; i++) {
                int p = data.positions()[i];
                int x = ShipGhostPayload.unpackX(p), y = ShipGhostPayload.unpackY(p), z = ShipGhostPayload.unpackZ(p);
                if (i == 0 || x < minX) minX = x;
                if (i == 0 || y < minY) minY = y;
                if (i == 0 || z < minZ) minZ = z;
                if (i == 0 || x > maxX) maxX = x;
                if (i == 0 || y > maxY) maxY = y;
                if (i == 0 || z > maxZ) maxZ = z;
            }
            // The +1 covers the far block's full width: a footprint spanning x 0..3 gives baseX
            // 2.0 and halfX 2.0.
            baseX = (minX + maxX + 1) / 2.0;
            baseY = minY;
            baseZ = (minZ + maxZ + 1) / 2.0;
            halfX = (maxX - minX + 1) / 2.0;
            halfZ = (maxZ - minZ + 1) / 2.0;
            size = ShipSight.size(new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
        }

        long durationMs() {
            // Flight time comes in ticks at 50 ms each, so 40 ticks last 2000 ms.
            return data.ticks() * 50L;
        }

        double lift(long now) {
            long t = now - start;
            // k runs 0..1 over the flight and stays 1 afterwards.
            double k = Math.max(0, Math.min(1, (double) t / durationMs()));
            if (data.rising()) {
                // Quadratic rise over the flight time.
                if (data.crew() || t <= durationMs()) return data.height() * k * k;
                // Without crew the ship keeps accelerating past the apex, starting from the rise's end speed.
                double s = (t - durationMs()) / 1000.0;
                // Speed at the end of the quadratic rise, 2h/T: height 30 over 2 s leaves at 30
                // blocks per second, so the climb continues without a jump in speed.
                double v2 = 2.0 * data.height() / (durationMs() / 1000.0);
                return data.height() + v2 * s + 150.0 * s * s;
            }
            // Descent eases down to the surface: quadratic for crew, cubic from ten times the height otherwise.
            return data.crew() ? data.height() * (1 - k) * (1 - k)
                    : data.height() * 10 * (1 - k) * (1 - k) * (1 - k);
        }

        boolean moving(long now) {
            long t = now - start;
            // An uncrewed rise keeps moving a while past the flight time.
            return data.rising() ? t < durationMs() + (data.crew() ? 0 : ESCAPE_MS)
                    : t < durationMs(); // no exhaust after touchdown
        }

        Vec3 base(long now) {
            BlockPos o = data.origin();
            return new Vec3(o.getX() + baseX, o.getY() + baseY + lift(now), o.getZ() + baseZ);
        }

        boolean finished(long now) {
            long t = now - start;
            // A rise simply ends a fixed time after the flight.
            if (data.rising()) return t > durationMs() + (data.crew() ? 2500 : ESCAPE_MS);
            // LINGER_MS caps the wait, so a landing whose real blocks never appear still ends.
            if (t > durationMs() + LINGER_MS) return true;
            // A landing ends once the real ship is present at the origin, LINGER_MS at most.
            return t >= durationMs() && !level.getBlockState(data.origin()).isAir();
        }
    }

    private static final List<Ghost> GHOSTS = new ArrayList<>();
    private static final List<ShipSightClient.Trail> FADING = new ArrayList<>(); // trails outliving their ghost
    private static final Random RANDOM = new Random();

    public static void start(ShipGhostPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Only one crew flight runs at a time; a new one replaces the old.
        if (p.crew()) GHOSTS.removeIf(g -> g.data.crew());
        Vec3 feet = mc.player != null ? mc.player.position() : Vec3.ZERO;
        Vec3 eye = mc.player != null ? mc.player.getEyePosition() : Vec3.ZERO;
        GHOSTS.add(new Ghost(p, Util.getMillis(), mc.level, feet, eye));
        // Closes any open screen so the rider sees the flight.
        if (p.crew() && mc.screen != null) mc.setScreen(null);
    }

    /** The crew illusion this client is riding in the current level, if it is still running. */
    private static Ghost crewGhost() {
        Minecraft mc = Minecraft.getInstance();
        long now = Util.getMillis();
        for (Ghost g : GHOSTS) {
            // The 2500 ms after a rise matches the crewed end in finished(), so riding stops about
            // when the ghost is removed.
            long keep = g.durationMs() + (g.data.rising() ? 2500 : 0);
            if (g.data.crew() && g.level == mc.level && now - g.start <= keep) return g;
        }
        return null;
    }

    /** While true the player rides the flight: movement is masked and the player model is hidden. */
    public static boolean riding() {
        return crewGhost() != null;
    }

    /** Camera target while riding, or null when not riding. */
    public static ShipCamera.Target cameraTarget(float partialTick) {
        Ghost g = crewGhost();
        Minecraft mc = Minecraft.getInstance();
        if (g == null || mc.player == null) return null;
        // The eye rises with the ship; the view direction stays the player's own.
        Vec3 eye = g.eye.add(0, g.lift(Util.getMillis()), 0);
        return new ShipCamera.Target(eye,
                mc.player.getViewYRot(partialTick), mc.player.getViewXRot(partialTick));
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Drawn after translucent blocks; with no ghosts nothing else in this pass runs.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || GHOSTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long now = Util.getMillis();
        var it = GHOSTS.iterator();
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        BlockRenderDispatcher blocks = mc.getBlockRenderer();
        while (it.hasNext()) {
            Ghost g = it.next();
            // Ghosts from another level, or finished ones, are removed here; this render pass is
            // where the list shrinks.
            if (g.level != mc.level || g.finished(now)) {
                if (!g.trail.empty()) FADING.add(g.trail); // keeps fading out after the ghost is gone
                it.remove();
                continue;
            }
            ShipGhostPayload d = g.data;
            double lift = g.lift(now);
            // Trail width is at least 1 block, otherwise 80% of the smaller half-extent.
            if (ClientConfig.SHIP_EFFECTS.get() && g.moving(now)) g.trail.add(g.base(now), Math.max(1, Math.min(g.halfX, g.halfZ) * 0.8), now);
            BlockPos o = d.origin();
            // Each block is drawn at its lifted position, lit by the world light at that spot.
            for (int i = 0; i < d.positions().length; i++) {
                int p = d.positions()[i];
                int s = d.states()[i];
                if (s < 0 || s >= d.palette().size()) continue; // a tampered payload must not AIOOBE the client
                BlockState state = d.palette().get(s);
                int dx = ShipGhostPayload.unpackX(p);
                int dy = ShipGhostPayload.unpackY(p);
                int dz = ShipGhostPayload.unpackZ(p);
                // The light position uses the whole-block part of the lift, while the draw uses
                // the exact lift.
                BlockPos world = o.offset(dx, dy + (int) Math.floor(lift), dz);
                // Full brightness where the chunk isn't loaded.
                int light = mc.level.isLoaded(world)
                        ? LevelRenderer.getLightColor(mc.level, world)
                        : LightTexture.FULL_BRIGHT;
                pose.pushPose();
                pose.translate(o.getX() + dx - cam.x, o.getY() + dy + lift - cam.y, o.getZ() + dz - cam.z);
                blocks.renderSingleBlock(state, pose, buffers, light, OverlayTexture.NO_OVERLAY,
                        ModelData.EMPTY, null);
                pose.popPose();
            }
        }
        // One flush for all ghosts after every block is queued.
        buffers.endBatch();
    }

    // ---- crew controls: the player rides the flight; local movement stays masked. ----

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!riding()) return;
        Input in = event.getInput();
        // All keys and impulses are cleared so the local player cannot steer while riding.
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        in.shiftKeyDown = false;
        in.jumping = false;
        in.right = in.left = in.down = in.up = false;
    }

    /** Ride: hold the player at the starting spot so local gravity/collision never moves them. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getEntity() != mc.player) return;
        Ghost g = crewGhost();
        if (g == null) return;
        // Runs every tick after the player's own update and resets velocity, position and fall
        // distance, so no fall damage builds up in the held spot.
        mc.player.setDeltaMovement(Vec3.ZERO);
        mc.player.setPos(g.feet.x, g.feet.y, g.feet.z);
        mc.player.fallDistance = 0;
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        if (riding()) event.setCanceled(true); // the rider's body is hidden
    }

    /** Leaving the server ends all illusions. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        GHOSTS.clear();
        FADING.clear();
    }

    // ---- trails, drawn by the ShipSightClient pass ----

    static boolean hasTrails() {
        // True while any ghost is live even if its trail is empty, so the trail pass still runs.
        return !GHOSTS.isEmpty() || !FADING.isEmpty();
    }

    static void drawTrails(VertexConsumer vc, Matrix4f m, Vec3 cam, double proxy, long now) {
        Minecraft mc = Minecraft.getInstance();
        for (Ghost g : GHOSTS) {
            // Pruning happens even for ghosts in another level, so their trails do not grow stale.
            g.trail.prune(now);
            if (g.level == mc.level) ShipSightClient.drawTrail(vc, m, g.trail, "", cam, proxy, now);
        }
        var it = FADING.iterator();
        while (it.hasNext()) {
            var t = it.next();
            t.prune(now);
            // A fading trail is dropped once every point has pruned away.
            if (t.empty()) it.remove();
            else ShipSightClient.drawTrail(vc, m, t, "", cam, proxy, now);
        }
    }

    /** Exhaust while the ship moves; a smoke ring on the ground near lift-off and touchdown. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused() || GHOSTS.isEmpty()) return;
        long now = Util.getMillis();
        for (Ghost g : GHOSTS) {
            if (g.level != mc.level || !g.moving(now)) continue;
            Vec3 b = g.base(now);
            // Exhaust count grows with footprint area and is capped at 8 per tick: a 4 by 4 ship
            // (halves 2) gives 2.
            int v = 2 + (int) Math.min(6, g.halfX * g.halfZ / 8);
            for (int i = 0; i < v; i++) {
                double x = b.x + ((RANDOM.nextDouble() * 2 - 1) * g.halfX) * 0.8;
                double z = b.z + ((RANDOM.nextDouble() * 2 - 1) * g.halfZ) * 0.8;
                mc.level.addParticle(ParticleTypes.FLAME, x, b.y - 0.2, z,
                        (RANDOM.nextDouble() - 0.5) * 0.1, -0.35 - RANDOM.nextDouble() * 0.3,
                        (RANDOM.nextDouble() - 0.5) * 0.1);
                if (i % 2 == 0) {
                    mc.level.addParticle(ParticleTypes.LARGE_SMOKE, x, b.y - 0.8, z,
                            (RANDOM.nextDouble() - 0.5) * 0.15, -0.1, (RANDOM.nextDouble() - 0.5) * 0.15);
                }
            }
            long t = now - g.start;
            // Ground smoke shows during the first 800 ms of a rise and the last 700 ms of a
            // descent.
            boolean nearGround = g.data.rising() ? t < 800 : t > g.durationMs() - 700;
            if (nearGround) {
                BlockPos o = g.data.origin();
                for (int i = 0; i < 4; i++) {
                    double a = RANDOM.nextDouble() * Math.PI * 2;
                    // The ring starts at the footprint's outer edge and reaches up to 3 blocks
                    // further out.
                    double r = Math.max(g.halfX, g.halfZ) + RANDOM.nextDouble() * 3;
                    mc.level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                            o.getX() + g.baseX + Math.cos(a) * r, o.getY() + g.baseY + 0.3,
                            o.getZ() + g.baseZ + Math.sin(a) * r,
                            Math.cos(a) * 0.08, 0.02, Math.sin(a) * 0.08);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        if (GHOSTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        long now = Util.getMillis();
        // Distance is measured from the previous frame's camera position.
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        float amp = 0;
        for (Ghost g : GHOSTS) {
            if (g.data.crew() || g.level != mc.level) continue; // only uncrewed flights shake onlookers
            BlockPos o = g.data.origin();
            // Reach grows with ship size: a size of 4 shakes within 60 blocks, fading linearly to
            // zero at the edge.
            double reach = 40 + g.size * 5;
            double d = cam.distanceTo(new Vec3(o.getX() + g.baseX, o.getY() + g.baseY, o.getZ() + g.baseZ));
            if (d >= reach) continue;
            float near = (float) (1 - d / reach);
            long t = now - g.start;
            float k = Math.min(1, (float) t / g.durationMs());
            if (g.data.rising()) {
                // Strongest at lift-off, fading as the ship climbs.
                amp += near * (t < g.durationMs() ? 0.25f + 0.75f * (1 - k) : 0);
            } else {
                // Light rumble on approach, then a strong jolt peaking at touchdown.
                long touch = t - g.durationMs();
                // Until 600 ms before touchdown the rumble rises with k up to 0.15; after that the
                // jolt peaks at 1.3 at touchdown and reaches 0 900 ms either side.
                amp += near * (touch < -600 ? 0.15f * k : 1.3f * Math.max(0, 1 - Math.abs(touch) / 900f));
            }
        }
        // Amplitudes from several flights add up.
        ShipSightClient.shake(event, amp);
    }
}
