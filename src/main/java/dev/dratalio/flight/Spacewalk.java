package dev.dratalio.flight;

import dev.dratalio.space.Planets;
import dev.dratalio.space.SpaceTravel;
import dev.dratalio.space.StarSystemDef;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3d;

/** Spacewalks: stepping off a cruising ship's hull out into open space,
 * and boarding a slow walkable ship again from open space. */
@EventBusSubscriber(modid = "dratalio")
public final class Spacewalk {

    /** How far outside the hull box you must be to eject (blocks). */
    public static final double EJECT_MARGIN = 8;
    /** How close you must come to a ship's hull box to board it. */
    public static final double BOARD_MARGIN = 4;
    /** Ships moving faster than this cannot be boarded. */
    public static final double BOARD_SPEED = 30;
    /**
     * Ticks after an eject or board during which neither is checked again, so a player arriving at
     * the edge does not bounce straight back.
     */
    private static final int COOLDOWN = 30;

    /**
     * Server tick until which a player is locked out. Entries are removed on expiry or logout.
     */
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();

    private Spacewalk() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !p.isAlive() || p.isSpectator()) return;
        ServerLevel level = p.serverLevel();
        StarSystemDef sys = Planets.systemBySpace(level.dimension());
        if (sys == null) return;            // not a space system
        if (ShipFlight.frozen(p)) return;

        long now = p.server.getTickCount();
        Long until = COOLDOWNS.get(p.getUUID());
        if (until != null) {
            if (now < until) return;
            COOLDOWNS.remove(p.getUUID());
        }
        CruiseData data = CruiseData.get(p.server);
        if (data.ships.isEmpty()) return;

        if (Cruise.inLane(level.dimension(), p.getX())) {
            // Uses the player's own tick count, so players are spread across different ticks.
            if (p.tickCount % 4 != 0) return; // checked every fourth tick
            CruiseShip s = data.bySlot(Cruise.slotAt(p.getX()));
            if (s == null || !s.system.equals(sys.id())
                    || !walkable(s)) return;
            // Still near the hull: stay aboard.
            if (ShipSight.box(s).inflate(EJECT_MARGIN).contains(p.position()))
                return;
            eject(p, s, sys, now);
            return;
        }

        // Open space: board the first walkable, slow enough hull you are at.
        for (CruiseShip s : data.ships) {
            if (!s.system.equals(sys.id()) || !walkable(s)) continue;
            // Speed is compared by magnitude, so a reversing ship is limited too.
            if (Math.abs(s.speed) > BOARD_SPEED) continue;
            AABB box = ShipSight.box(s);
            // Hulls can be long; the bounding sphere is a cheap first test,
            // the exact box test below makes the call.
            double reach = 2 * ShipSight.size(s) + BOARD_MARGIN + EJECT_MARGIN;
            if (p.position().distanceToSqr(s.pos.x, s.pos.y, s.pos.z)
                    > reach * reach) continue;
            // Into shipyard space for the exact box test.
            Vec3 at = ShipSight.toWorld(s, p.position());
            if (!box.inflate(BOARD_MARGIN).contains(at)) continue;
            board(p, s, level, at, now);
            return;
        }
    }

    /** Whether a ship can be stepped off from or boarded in its mode. */
    private static boolean walkable(CruiseShip s) {
        return s.mode == CruiseShip.Mode.CRUISE
                || s.mode == CruiseShip.Mode.ALIGN;
    }

    /** Moves the player out into space at the matching space position,
     * keeping the direction they look in. */
    private static void eject(ServerPlayer p, CruiseShip s,
                              StarSystemDef sys, long now) {
        Vec3 at = ShipSight.toSpace(s, p.position());
        // A space position this far along x is refused. The player stays aboard, and no cooldown
        // is set.
        if (at.x >= 1047552.0) return; // past the edge of open space
        // The look direction is rotated from the hull frame into space, so the player keeps facing
        // the same way.
        Vector3d look = s.toSpace(dir(p.getYRot(), p.getXRot()));
        COOLDOWNS.put(p.getUUID(), now + COOLDOWN);
        p.displayClientMessage(
                Component.translatable("message.dratalio.flight.spacewalk")
                        .withStyle(ChatFormatting.AQUA), false);
        SpaceTravel.arriveAt(p, sys, at,
                yaw(look), pitch(look), blocked(p.serverLevel(), at));
        p.serverLevel().playSound(null, BlockPos.containing(at),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS,
                0.8f, 0.7f);
    }

    /** Moves the player onto the ship at the given shipyard position,
     * keeping the direction they look in relative to the hull. */
    private static void board(ServerPlayer p, CruiseShip s,
                              ServerLevel level, Vec3 at, long now) {
        // No cooldown is set here, so boarding is tried again on the next tick.
        if (blocked(level, at)) return; // no room to stand
        // The inverse rotation gives the look direction relative to the hull.
        Vector3d look = s.rot.transformInverse(dir(p.getYRot(), p.getXRot()));
        COOLDOWNS.put(p.getUUID(), now + COOLDOWN);
        SpaceTravel.transport(p, level, at, yaw(look), pitch(look));
        p.displayClientMessage(
                Component.translatable("message.dratalio.flight.reboard")
                        .withStyle(ChatFormatting.AQUA), true);
        level.playSound(null, BlockPos.containing(at),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS,
                0.8f, 1.1f);
    }

    /** True when the feet or head cell has collision (would suffocate). */
    private static boolean blocked(ServerLevel level, Vec3 at) {
        BlockPos feet = BlockPos.containing(at);
        // Positions above or below the build height count as free.
        if (level.isOutsideBuildHeight(feet)) return false;
        return !level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                || !level.getBlockState(feet.above()).getCollisionShape(
                level, feet.above()).isEmpty();
    }

    private static org.joml.Vector3d dir(float yawDeg, float pitchDeg) {
        double y = Math.toRadians(yawDeg);
        double x = Math.toRadians(pitchDeg);
        return new org.joml.Vector3d(
                -Math.sin(y) * Math.cos(x), -Math.sin(x), Math.cos(y) * Math.cos(x));
    }

    private static float yaw(org.joml.Vector3d d) {
        return (float) Math.toDegrees(Math.atan2(-d.x, d.z));
    }

    private static float pitch(org.joml.Vector3d d) {
        return (float) -Math.toDegrees(Math.asin(
                Math.max(-1, Math.min(1, d.y / Math.max(1e-9, d.length())))));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        COOLDOWNS.remove(event.getEntity().getUUID());
    }
}
