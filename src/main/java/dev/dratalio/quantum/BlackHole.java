package dev.dratalio.quantum;

import dev.dratalio.Dratalio;
import dev.dratalio.abyss.AbyssWorld;
import dev.dratalio.abyss.TrueAbyss;
import dev.dratalio.codex.CodexTracker;
import dev.dratalio.flight.Cruise;
import dev.dratalio.flight.CruiseData;
import dev.dratalio.flight.CruiseShip;
import dev.dratalio.flight.ShipFlight;
import dev.dratalio.space.Planets;
import dev.dratalio.space.SpaceTravel;
import dev.dratalio.space.StarSystemDef;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

/**
 * Black-hole star systems: the pull on ships and players on foot, the warning
 * stages, and the crossing of the event horizon, which sends the crew through
 * the Abyss to Helios (or back to the system's arrival point when that is not
 * possible).
 *
 * <p>All distances are measured in star radii ({@link #radii}).
 */
@EventBusSubscriber(modid = "dratalio")
public final class BlackHole {
    /** Reveal radius in radii. */
    public static final double SEEN_RADIUS = 20.0;
    /** Pull band outer edge in radii. */
    public static final double PULL_RADIUS = 6.0;
    /** Point of no return in radii. */
    public static final double NO_RETURN = 1.8;
    /** Accretion-disk plane normal: y-heavy with a slight tilt. */
    public static final double[] DISK_NORMAL = normalized(0.1, 1, 0.18);
    /** Outer accretion-disk extent in radii. */
    public static final double DISK_OUTER = 12.0;
    /** Length of the horizon crossing in ticks. */
    public static final int HORIZON_TICKS = 200;
    /** Tick at which a player on foot is transferred during the fall. */
    public static final int SWAP_TICK = 120;

    /** Chart fact: a black hole entered within {@link #SEEN_RADIUS}. */
    public static final String FACT_SEEN = "black_hole";
    /** Chart fact: crossed the event horizon. */
    public static final String FACT_HORIZON = "event_horizon";

    private BlackHole() {
    }

    /** Unit vector of (x, y, z). */
    private static double[] normalized(double x, double y, double z) {
        // Length of the vector before scaling; only called with constants, so it is never zero
        // here.
        double l = Math.sqrt(x * x + y * y + z * z);
        return new double[]{x / l, y / l, z / l};
    }

    // ------------------------------------------------------------------
    // Shared state
    // ------------------------------------------------------------------

    /**
     * Distance to the hole in star radii.
     */
    public static double radii(StarSystemDef sys, Vec3 pos) {
        // Example: a star of radius 100 and a position 450 blocks from its centre gives 4.5 radii.
        return pos.distanceTo(sys.starPos()) / sys.starRadius();
    }

    /** Pull strength at {@code radii}; 0 at {@link #PULL_RADIUS}, rising quadratically to 1500 at one radius. */
    public static double pull(double radii) {
        // k is 0 at 6 radii and 1 at 1 radius or closer; at 3.5 radii k = 0.5, so the pull is 1500
        // × 0.25 = 375.
        double k = clamp((PULL_RADIUS - radii) / (PULL_RADIUS - 1.0));
        return 1500.0 * k * k;
    }

    /** True once a ship in a black-hole system has passed the point of no return. */
    public static boolean trapped(CruiseShip ship) {
        StarSystemDef sys = ship.systemDef();
        // Strictly inside 1.8 radii; a non-black-hole system is never trapped, whatever the
        // distance.
        return sys.blackHole() && radii(sys, ship.position()) < NO_RETURN;
    }

    /**
     * {@link #trapped(CruiseShip)} for the ship at a jump terminal. A terminal
     * without a ship is not trapped.
     */
    public static boolean trapped(Level level, BlockPos terminal) {
        CruiseShip s = ShipFlight.shipAt(level, terminal);
        // No ship at the terminal means false rather than a failed lookup.
        return s != null && trapped(s);
    }

    /**
     * Moves the ship toward the star by {@link #pull} × {@code dt}, unless it is
     * already crossing the horizon. The step is clamped so it never passes the
     * centre.
     */
    public static void attract(CruiseShip s, double dt) {
        // During the crossing the ship's position is left to the crossing itself, so the pull must
        // not move it.
        if (s.horizon > 0) {
            return;
        }
        StarSystemDef sys = s.systemDef();
        Vec3 c = sys.starPos();
        Vector3d to = new Vector3d(c.x - s.pos.x, c.y - s.pos.y, c.z - s.pos.z);
        double d = to.length();
        // Too close to the centre to take a direction; dividing by d below would blow up.
        if (d < 0.001) {
            return;
        }
        double g = pull(d / sys.starRadius());
        // Outside the pull band (6 radii and beyond) nothing moves.
        if (g <= 0) {
            return;
        }
        // Step length is min(g·dt, d − 1) along the unit direction, so the ship stops one block
        // short of the centre instead of overshooting it.
        s.pos.add(to.mul(Math.min(g * dt, d - 1.0) / d));
    }

    // ------------------------------------------------------------------
    // Ships (server)
    // ------------------------------------------------------------------

    /**
     * Per-ship hook: while the ship is crossing ({@link CruiseShip#horizon} &gt; 0)
     * it runs the transfer and the arrival message. Otherwise it records the
     * crew's sighting fact, and while cruising or aligning it sends the warning
     * stages and starts the crossing when {@code R/d ≤ 1}.
     */
    public static void approach(ServerLevel level, CruiseShip s, List<ServerPlayer> crew) {
        StarSystemDef sys = s.systemDef();
        if (s.horizon > 0) {
            // The transfer happens once, when the countdown reaches 80 (120 ticks into the
            // 200-tick fall); on success the arrival line is skipped for this ship.
            if (s.horizon == 80 && beyond(level, s, sys, crew)) {
                return;
            }
            // Last tick of the countdown; reached only if the transfer above did not take the crew
            // away.
            if (s.horizon == 1) {
                // End of the fall: the arrival line.
                for (ServerPlayer p : crew) {
                    learn(p, FACT_HORIZON);
                    p.displayClientMessage(Component.translatable("message.dratalio.blackhole.after")
                            .withStyle(ChatFormatting.LIGHT_PURPLE), false);
                }
            }
            return;
        }
        double r = radii(sys, s.position());

        // Close enough to see the black hole: chart it for the crew.
        if (r < SEEN_RADIUS) {
            for (ServerPlayer p : crew) {
                learn(p, FACT_SEEN);
            }
        }

        // Only cruising or aligning ships get warnings and can cross; other modes still chart the
        // sighting above.
        if (s.mode != CruiseShip.Mode.CRUISE && s.mode != CruiseShip.Mode.ALIGN) {
            return;
        }
        // Stage 2 below 1.8 radii, stage 1 below 6, otherwise 0.
        int stage = r < NO_RETURN ? 2 : (r < PULL_RADIUS ? 1 : 0);
        int told = SHIP_STAGE.getOrDefault(s.slot, 0);
        // Beyond 8 radii the told stage is forgotten, so a later approach warns again; between 6
        // and 8 it is kept, so hovering at the band edge does not repeat the warning.
        if (r > 8.0) {
            SHIP_STAGE.remove(s.slot);
        } else if (stage > told && !crew.isEmpty()) {
            SHIP_STAGE.put(s.slot, stage);
            for (ServerPlayer p : crew) {
                announce(p, stage);
            }
        }
        if (r <= 1.0) {
            // Horizon reached: start the crossing countdown.
            s.horizon = HORIZON_TICKS;
            // Aligning is dropped so the ship is in plain cruise for the whole fall.
            s.mode = CruiseShip.Mode.CRUISE;
            SHIP_STAGE.remove(s.slot);
            // Horizon and mode are persisted with the cruise data.
            CruiseData.get(level.getServer()).setDirty();
            for (ServerPlayer p : crew) {
                cross(p);
            }
        }
    }

    /**
     * Mid-fall transfer: parks the ship at Helios and sends the crew into the
     * Abyss. If that is not possible, the ship is stopped at this system's
     * arrival point instead and {@code false} is returned.
     */
    private static boolean beyond(ServerLevel level, CruiseShip s, StarSystemDef sys,
            List<ServerPlayer> crew) {
        ServerLevel abyss = level.getServer().getLevel(TrueAbyss.LEVEL);
        StarSystemDef helios = Planets.systemById("helios").orElse(null);
        // Helios' space dimension is needed as the parking level; no Helios means no home.
        ServerLevel home = helios == null ? null : level.getServer().getLevel(helios.spaceDimension());
        if (abyss != null && home != null) {
            BlockPos off = ShipFlight.parkBeyond(level.getServer(), level, s,
                    home, SpaceTravel.arrivalPoint(helios, true));
            // A null offset means the ship could not be parked at Helios; fall through to the
            // arrival-point stop.
            if (off != null) {
                for (ServerPlayer p : crew) {
                    learn(p, FACT_HORIZON);
                    // Each crew member keeps the offset they had on the ship, applied to their
                    // current position in the Abyss.
                    AbyssWorld.dream(p, abyss, p.position().add(off.getX(), off.getY(), off.getZ()),
                            p.getYRot(), p.getXRot());
                }
                return true;
            }
        }
        // No Abyss, no Helios or no parking spot: the ship stops at the arrival point instead.
        Vec3 at = SpaceTravel.arrivalPoint(sys, true);
        // The ship is placed at the arrival point with all motion cleared, so the pull does not
        // immediately carry it back.
        s.pos.set(at.x, at.y, at.z);
        s.speed = 0;
        s.throttle = 0;
        s.lift = 0;
        s.vel.zero();
        CruiseData.get(level.getServer()).setDirty();
        return false;
    }

    /** Per-ship warning stage already told; dropped once the ship leaves the zone. */
    private static final Map<Integer, Integer> SHIP_STAGE = new HashMap<>();

    // ------------------------------------------------------------------
    // Players on foot (server)
    // ------------------------------------------------------------------

    /** Per-player warning stage already told (server only). */
    private static final Map<UUID, Integer> FOOT_STAGE = new HashMap<>();
    /** Players mid horizon fall (server only): UUID → fall start tick. */
    private static final Map<UUID, Long> FOOT_HORIZON = new HashMap<>();

    /**
     * Players in a black-hole system's space dimension, outside the cruise lane:
     * sighting fact, warning stages, the pull, and the start of the fall at the
     * horizon. Players already falling are handled by {@link #footHorizon}.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Server players only; client-side ticks are ignored.
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // A falling player skips all pull and warning logic until the fall ends.
        Long start = FOOT_HORIZON.get(p.getUUID());
        long now = p.server.getTickCount();
        if (start != null) {
            footHorizon(p, start, now);
            return;
        }
        // The checks run every other tick of the player's own counter; dead players and spectators
        // are left alone.
        if (p.isAlive() && !p.isSpectator() && p.tickCount % 2 == 0) {
            StarSystemDef sys = Planets.systemBySpace(p.level().dimension());
            // Players inside the cruise lane are handled as ship crew by approach, not here.
            if (sys != null && sys.blackHole() && !Cruise.inLane(p.level().dimension(), p.getX())) {
                double r = radii(sys, p.position());
                if (r < SEEN_RADIUS) {
                    learn(p, FACT_SEEN);
                }
                int stage = r < NO_RETURN ? 2 : (r < PULL_RADIUS ? 1 : 0);
                int told = FOOT_STAGE.getOrDefault(p.getUUID(), 0);
                if (r > 8.0) {
                    FOOT_STAGE.remove(p.getUUID());
                } else if (stage > told) {
                    FOOT_STAGE.put(p.getUUID(), stage);
                    announce(p, stage);
                }
                // At the horizon the fall starts; the recorded tick is the server tick used by
                // footHorizon.
                if (r <= 1.0) {
                    FOOT_STAGE.remove(p.getUUID());
                    FOOT_HORIZON.put(p.getUUID(), now);
                    cross(p);
                    return;
                }
                // On foot the pull acts directly on the player's motion, radially.
                double k = clamp((PULL_RADIUS - r) / (PULL_RADIUS - 1.0));
                // Outside 6 radii there is no pull on foot.
                if (k <= 0) {
                    return;
                }
                Vec3 dir = sys.starPos().subtract(p.position()).normalize();
                // Target inward speed grows from 1 at the band edge to 25 at one radius; at k =
                // 0.5 it is 7.
                double target = 1.0 + 24.0 * k * k;
                Vec3 v = p.getDeltaMovement();
                double inward = v.dot(dir);
                // Only tops up inward speed, by at most 0.08 + 1.5k² per check (0.455 at k = 0.5),
                // so moving inward faster than the target is left alone.
                if (inward < target) {
                    p.setDeltaMovement(v.add(dir.scale(Math.min(target - inward, 0.08 + 1.5 * k * k))));
                    // Forces the new motion to be sent to the client, which owns player movement.
                    p.hurtMarked = true;
                }
                // Prevents fall damage from the accumulated pull.
                p.fallDistance = 0;
            }
        }
    }

    /**
     * Fall of a player on foot: held still until {@link #SWAP_TICK}, then
     * transferred, and at {@link #HORIZON_TICKS} the fall ends with the arrival
     * line.
     */
    private static void footHorizon(ServerPlayer p, long start, long now) {
        // Ticks since the fall started, measured on the server's tick count.
        long t = now - start;
        if (t < SWAP_TICK) {
            // Held still until the transfer.
            p.setDeltaMovement(Vec3.ZERO);
            p.hurtMarked = true;
            p.fallDistance = 0;
            return;
        }
        // Two ticks are tried: this check runs every tick, and if the player has already left the
        // black-hole space the conditions below skip the second try.
        if (t == SWAP_TICK || t == SWAP_TICK + 1) {
            StarSystemDef home = Planets.systemBySpace(p.level().dimension());
            ServerLevel abyss = p.server.getLevel(TrueAbyss.LEVEL);
            // Only while still in a black-hole system and within 2 radii; a player who has moved
            // away is not transferred.
            if (home != null && home.blackHole() && radii(home, p.position()) < 2.0) {
                StarSystemDef helios = Planets.systemById("helios").orElse(null);
                if (abyss != null && helios != null) {
                    AbyssWorld.dream(p, abyss, SpaceTravel.arrivalPoint(helios, false),
                            p.getYRot(), 0);
                } else {
                    // Without the Abyss or Helios the player is returned to this system's arrival
                    // point.
                    SpaceTravel.arriveAt(p, home, SpaceTravel.arrivalPoint(home, false));
                }
            }
            // Between the transfer and the end of the fall nothing else happens.
            return;
        }
        if (t >= HORIZON_TICKS) {
            FOOT_HORIZON.remove(p.getUUID());
            learn(p, FACT_HORIZON);
            // The arrival line is shown only if the player is no longer in the Abyss.
            if (!TrueAbyss.is(p.level())) {
                p.displayClientMessage(Component.translatable("message.dratalio.blackhole.after")
                        .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            }
        }
    }

    // ------------------------------------------------------------------
    // Warnings + crossing FX
    // ------------------------------------------------------------------

    /** Chat warning per pull stage (1 = pull band, 2 = point of no return). */
    private static void announce(ServerPlayer p, int stage) {
        // Stage 0 gives no message.
        if (stage == 1) {
            p.displayClientMessage(Component.translatable("message.dratalio.blackhole.pull")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        } else if (stage == 2) {
            p.displayClientMessage(Component.translatable("message.dratalio.blackhole.no_return")
                    .withStyle(ChatFormatting.RED), false);
        }
    }

    /**
     * The crossing itself: tells the client the fall has started and plays the
     * crossing sounds.
     */
    private static void cross(ServerPlayer p) {
        // The client is told the full fall length in ticks.
        PacketDistributor.sendToPlayer(p, new HorizonPayload(HORIZON_TICKS));
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 0.7f, 0.5f);
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.0f, 0.5f);
    }

    /**
     * Records a black-hole fact in the player's codex and syncs it if it is new
     * (server only).
     */
    public static void learn(ServerPlayer p, String fact) {
        // add returns true only for a new fact, so repeat sightings do not resend the codex.
        if (CodexTracker.data(p).add(fact)) {
            CodexTracker.sync(p, false);
        }
    }

    private static double clamp(double v) {
        // Clamps to the range 0 to 1.
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /** Horizon fall under way (server → client). */
    public record HorizonPayload(int ticks) implements CustomPacketPayload {
        /**
         * The client registers its handler under this id.
         */
        public static final Type<HorizonPayload> TYPE = new Type<>(Dratalio.id("horizon"));
        public static final StreamCodec<ByteBuf, HorizonPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, HorizonPayload::ticks, HorizonPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
