package dev.dratalio.quantum;

import dev.dratalio.Config;
import dev.dratalio.block.JumpTerminalBlockEntity;
import dev.dratalio.codex.CodexTracker;
import dev.dratalio.jump.JumpDrive;
import dev.dratalio.jump.Ship;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The quantum error: inserting a quantum key into an idle jump terminal
 * starts a windup, after which the terminal's target is set to the dark
 * galaxy (the first hidden system) and nearby players learn the fact.
 */
@EventBusSubscriber(modid = "dratalio")
public final class Quantum {
    /** Windup until the coordinates come back out of the error (12 s). */
    public static final int ERROR_TICKS = 240;

    /** Upper bound for the speed the void distance is computed with. */
    public static final double VOID_SPEED = 1500.0;

    /** Trip length in seconds the void distance is computed for. */
    public static final double TRIP_SECONDS = 5 * 60.0;

    /** Chart fact: the quantum error has gone off. */
    public static final String FACT = "quantum_error";

    /** Players this close to the terminal count as aboard. */
    private static final double CREW_RANGE = 12.0;
    /** Players this close to the terminal see and hear the error. */
    private static final double HEAR_RANGE = 48.0;

    private Quantum() {
    }

    /**
     * Distance to the dark galaxy: the capped cruise speed × {@link #TRIP_SECONDS},
     * plus 1.2 star radii of the given system.
     */
    public static double voidDistance(StarSystemDef system) {
        // Example: with a configured maximum of 2000, speed is 1500, so 1500 × 300 = 450000 plus
        // 1.2 star radii.
        double speed = Math.min(Config.CRUISE_MAX_SPEED.get(), VOID_SPEED);
        return speed * TRIP_SECONDS + system.starRadius() * 1.2;
    }

    /** The darkness this key opens: the first {@code hidden} system, or {@code null} if there is none. */
    public static StarSystemDef darkGalaxy() {
        // Iteration order of the system list decides which hidden system is used.
        for (StarSystemDef s : Planets.SYSTEMS) {
            if (s.hidden()) {
                return s;
            }
        }
        return null;
    }

    /**
     * A player inserts the key into the terminal. Refused if a key is already
     * in, or if the terminal is not idle or its drive is active. Otherwise the
     * key is consumed (unless in creative), the windup of {@link #ERROR_TICKS}
     * starts, and the crew and nearby players are notified.
     */
    public static void insert(Player player, ServerLevel level, BlockPos pos,
            JumpTerminalBlockEntity terminal, ItemStack stack) {
        if (terminal.quantumKey()) {
            player.displayClientMessage(
                    Component.translatable("message.dratalio.quantum.already")
                            .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            return;
        }
        // A key is refused while the terminal is not idle or its drive is running, so it cannot
        // redirect a jump under way.
        if (terminal.phase() != JumpTerminalBlockEntity.Phase.IDLE || JumpDrive.isActive(level, pos)) {
            player.displayClientMessage(
                    Component.translatable("message.dratalio.quantum.busy")
                            .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (!player.getAbilities().instabuild) {
            // Creative players keep the key.
            stack.shrink(1);
        }
        // The end time is in this level's game time, which finish and erroring compare against.
        long end = level.getGameTime() + ERROR_TICKS;
        terminal.insertQuantumKey(end);
        // One pending windup per dimension and position; a later insert at the same terminal
        // replaces the entry.
        PENDING.put(key(level, pos), new Pending(level.dimension(), pos.immutable(), end));
        level.playSound(null, pos, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.5f, 0.5f);

        Ship ship = Ship.scan(level, pos);
        List<ServerPlayer> crew = JumpDrive.crew(level, pos, ship,
                player instanceof ServerPlayer sp ? sp : null);
        for (ServerPlayer p : level.players()) {
            // Counts as aboard if on the ship's crew list or within 12 blocks of the terminal
            // centre.
            boolean aboard = crew.contains(p)
                    || p.distanceToSqr(Vec3.atCenterOf(pos)) < CREW_RANGE * CREW_RANGE;
            // Players neither aboard nor within hearing range are not told.
            if (!aboard && !(p.distanceToSqr(Vec3.atCenterOf(pos)) < HEAR_RANGE * HEAR_RANGE)) {
                continue;
            }
            PacketDistributor.sendToPlayer(p, new QuantumPayload(pos.immutable(), ERROR_TICKS,
                    aboard, p == player));
        }
    }

    // ------------------------------------------------------------------
    // Resolve
    // ------------------------------------------------------------------

    private record Pending(ResourceKey<Level> dim, BlockPos pos, long end) {
    }

    /**
     * Keyed by dimension plus packed position; kept only in memory, so pending windups are not
     * saved.
     */
    private static final Map<String, Pending> PENDING = new HashMap<>();

    private static void finish(MinecraftServer server, Pending p) {
        ServerLevel level = server.getLevel(p.dim);
        // The terminal may have been broken or its dimension unloaded during the windup; then
        // nothing happens.
        if (!(level != null && level.getBlockEntity(p.pos)
                instanceof JumpTerminalBlockEntity terminal)) {
            return;
        }
        StarSystemDef dark = darkGalaxy();
        if (dark != null) {
            // With no hidden system the target is left unchanged, though the sound and messages
            // still play.
            terminal.setTarget(dark.id());
        }
        level.playSound(null, p.pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1.5f, 0.5f);

        // Everyone alive within hearing range learns the fact.
        for (ServerPlayer pl : level.getEntitiesOfClass(ServerPlayer.class,
                new AABB(p.pos).inflate(HEAR_RANGE), pl -> pl.isAlive() && !pl.isSpectator())) {
            reveal(pl);
            pl.displayClientMessage(
                    Component.translatable("message.dratalio.quantum.coordinates")
                            .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        }
    }

    /** Records the quantum error in the player's codex and syncs it if it is new. */
    public static void reveal(ServerPlayer player) {
        if (CodexTracker.data(player).add(FACT)) {
            CodexTracker.sync(player, false);
        }
    }

    /** True while this terminal's key is in and its windup has not ended. */
    public static boolean erroring(Level level, JumpTerminalBlockEntity terminal) {
        // Game time before the stored end; the key flag alone stays set after the windup.
        return terminal.quantumKey() && level.getGameTime() < terminal.quantumErrorEnd();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Fast path for the common case of no windups.
        if (PENDING.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        List<Pending> done = new ArrayList<>();
        // Entries whose dimension is gone are dropped without finishing.
        PENDING.values().removeIf(p -> {
            ServerLevel level = server.getLevel(p.dim);
            if (level == null) {
                return true;
            }
            if (level.getGameTime() < p.end) {
                return false;
            }
            // Finished entries are collected and handled after the removal, so finish does not run
            // inside the map iteration.
            done.add(p);
            return true;
        });
        for (Pending p : done) {
            finish(server, p);
        }
    }

    private static String key(Level level, BlockPos pos) {
        // Includes the dimension so the same position in two dimensions does not collide.
        return level.dimension().location() + "@" + pos.asLong();
    }
}
