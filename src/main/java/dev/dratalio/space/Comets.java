package dev.dratalio.space;

import dev.dratalio.Dratalio;
import dev.dratalio.flight.Cruise;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The galaxy's comets: one per system not held by a black hole, on an elongated orbit around
 * the star. The orbit is derived from a stable hash of the system ({@link #h}): perihelion,
 * aphelion, phase, orientation and a small inclination. Players that come too close to the
 * nucleus are pushed back out.
 */
@EventBusSubscriber(modid = "dratalio")
public final class Comets {

    public static final double PERIOD = 25_000;

    /** Radius of the nucleus; players inside it (plus a margin) are pushed out. */
    public static final double NUCLEUS_RADIUS = 90;

    public static final double ACTIVE_DISTANCE = 34_000;

    private static final int SHAKE_TICKS = 70;
    /** Per-player refusal cadence. */
    private static final int NOTICE_TICKS = 100;
    private static final Map<UUID, Long> NOTICES = new HashMap<>();

    private Comets() {}

    // ─── The orbit ──────────────────────────────────────────────────────────
    /** Perihelion in blocks, scaled from the star radius. */
    public static double perihelion(StarSystemDef sys) {
        // Since h lies in [0,1), perihelion spans 5.5 to 8 star radii.
        return sys.starRadius() * (5.5 + 2.5 * h(seed(sys), 0));
    }

    /**
     * Position relative to the star at the given time, or null where there is no star to orbit.
     */
    public static Vec3 position(StarSystemDef sys, double time) {
        if (sys.blackHole()) return null;
        int seed = seed(sys);
        double q = perihelion(sys);
        // Aphelion spans 40,000 to 54,000 blocks, independent of the star's size.
        double apo = 40_000 + 14_000 * h(seed, 1);
        double a = 0.5 * (q + apo);
        // With a perihelion of 800 and an aphelion of 40,000, e = 39,200 / 40,800, about 0.96, so
        // orbits are strongly elongated.
        double e = (apo - q) / (apo + q);
        double b = a * Math.sqrt(1 - e * e);

        // frac keeps the mean anomaly in [0, 2π); h(seed, 2) gives each comet its own phase along
        // the shared period.
        double mean = 2 * Math.PI * frac(time / PERIOD + h(seed, 2));
        double ecc = mean + e * Math.sin(mean); // Kepler
        // Eight fixed Newton steps on E - e·sin E = M; the initial guess above matters because e
        // is close to 1.
        for (int i = 0; i < 8; i++) ecc -= (ecc - e * Math.sin(ecc) - mean) / (1 - e * Math.cos(ecc));

        // x is measured from the focus rather than the centre, which puts the star at the origin.
        double x = a * (Math.cos(ecc) - e), y = b * Math.sin(ecc);
        double w = 2 * Math.PI * h(seed, 3);
        // Inclination stays within ±0.25 radians.
        double inc = (h(seed, 4) - 0.5) * 0.5;
        Vec3 p = new Vec3(Math.cos(w), 0, Math.sin(w));
        // A unit vector perpendicular to p, tilted out of the plane by inc; p and q2 span the
        // orbital plane.
        Vec3 q2 = new Vec3(-Math.sin(w) * Math.cos(inc), Math.sin(inc), Math.cos(w) * Math.cos(inc));
        return p.scale(x).add(q2.scale(y)); // focus at the origin: the star
    }

    private static int seed(StarSystemDef sys) {
        return sys.index() * 7919 + 17;
    }

    // ─── The refusal ────────────────────────────────────────────────────────
    /** The nucleus refuses you: a rate-limited message plus a camera shake on the client. */
    public static void refuse(ServerPlayer p) {
        // Throttled per player by server tick: at most one message and shake every NOTICE_TICKS.
        long now = p.server.getTickCount();
        Long next = NOTICES.get(p.getUUID());
        if (next != null && now < next) return;
        NOTICES.put(p.getUUID(), now + NOTICE_TICKS);
        p.displayClientMessage(Component.translatable("message.dratalio.comet.refusal")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        PacketDistributor.sendToPlayer(p, new RefusalPayload(SHAKE_TICKS));
    }

    /** S2C: the refusal's camera shake, with its duration in ticks. */
    public record RefusalPayload(int ticks) implements CustomPacketPayload {
        public static final Type<RefusalPayload> TYPE = new Type<>(Dratalio.id("comet_refusal"));
        public static final StreamCodec<ByteBuf, RefusalPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, RefusalPayload::ticks, RefusalPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ─── The wall ───────────────────────────────────────────────────────────
    /** Outside the cruise lanes, a player within reach of the nucleus is put back on its rim. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !p.isAlive() || p.isSpectator()) return;
        StarSystemDef sys = Planets.systemBySpace(p.level().dimension());
        // Players in a cruise lane are never pushed, even if the comet passes through the lane.
        if (sys == null || Cruise.inLane(p.level().dimension(), p.getX())) return;
        Vec3 c = position(sys, Moons.time(p.level().getGameTime()));
        if (c == null) return;
        Vec3 off = p.position().subtract(c);
        double d = off.length();
        // A 4-block margin: a player is placed at 94 blocks from the centre, just outside the test
        // radius.
        double reach = NUCLEUS_RADIUS + 4;
        if (d >= reach) return;

        // Push outward along the line from the nucleus; straight up when at its very centre.
        Vec3 out = d < 1.0e-6 ? new Vec3(0, 1, 0) : off.scale(1 / d);
        Vec3 surface = c.add(out.scale(reach));
        p.teleportTo(surface.x, surface.y, surface.z);
        // Outward velocity so the player keeps moving away instead of drifting back inside on the
        // next tick.
        p.setDeltaMovement(out.scale(1.2));
        // Makes the server send the new velocity to the client.
        p.hurtMarked = true;
        p.fallDistance = 0;
        refuse(p);
    }

    // ─── Stable hash ────────────────────────────────────────────────────────
    /** SplitMix64-style mix of (seed, k) into [0,1). */
    public static double h(int seed, int k) {
        // The int seed and k are widened to long before the multiply, so all 64 bits take part in
        // the mix.
        long x = seed * 0x9E3779B97F4A7C15L + k * 0xC2B2AE3D27D4EB4FL + 0x165667B19E3779F9L;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        x ^= (x >>> 31);
        // The top 53 bits scaled by 2^-53 give a double in [0,1) that never reaches 1.
        return (x >>> 11) * 0x1.0p-53;
    }

    private static double frac(double v) {
        return v - Math.floor(v);
    }
}
