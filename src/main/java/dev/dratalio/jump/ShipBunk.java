package dev.dratalio.jump;

import dev.dratalio.abyss.AbyssWorld;
import dev.dratalio.block.JumpTerminalBlockEntity;
import dev.dratalio.flight.AtmoShip;
import dev.dratalio.flight.CruiseShip;
import dev.dratalio.flight.PlanetFlight;
import dev.dratalio.flight.ShipBeacon;
import dev.dratalio.flight.ShipFlight;
import dev.dratalio.space.Planets;
import dev.dratalio.space.SpaceTravel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

/**
 * Wake aboard your ship. Using a bed aboard a ship marks it as your bunk; after respawning you
 * are moved back to that bed if the ship can still be found, otherwise the bunk is cleared.
 */
@EventBusSubscriber(modid = "dratalio")
public final class ShipBunk {
    /** Max distance per axis between a clicked bed and a terminal that may own it. */
    private static final int SEARCH = 72;

    private ShipBunk() {}

    /** Using a bed aboard a ship sets it as your bunk. In space the click is always consumed;
     *  a bed not on any ship reports so in space, and clears your bunk elsewhere. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        // Reacting only to the main hand keeps one click from being handled twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // Sneaking with an item in hand is placing, not using the bed.
        if (player.isShiftKeyDown() && !player.getMainHandItem().isEmpty()) {
            return;
        }
        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof BedBlock)) return;
        boolean space = Planets.systemBySpace(level.dimension()) != null;
        JumpTerminalBlockEntity terminal = shipOf(level, pos);
        if (terminal == null) {
            if (space) {
                // Cancelling in space stops vanilla bed use from running there.
                event.setCanceled(true);
                player.displayClientMessage(Component.translatable("message.dratalio.bunk.no_ship")
                        .withStyle(ChatFormatting.GOLD), true);
            } else if (ShipBeacon.bunk(level.getServer(), player.getUUID()) != null) {
                ShipBeacon.setBunk(level.getServer(), player.getUUID(), null);
            }
            return;
        }
        // Either half marks the bed, but the saved offset always points at the head.
        BlockPos head = state.getValue(BedBlock.PART) == BedPart.HEAD
                ? pos : pos.relative(state.getValue(BedBlock.FACING));
        BlockPos at = terminal.getBlockPos();
        ShipBeacon.locate(level, at, terminal);
        ShipBeacon.setBunk(level.getServer(), player.getUUID(),
                new ShipBeacon.Bunk(terminal.shipId(), head.subtract(at)));
        player.displayClientMessage(Component.translatable("message.dratalio.bunk.set")
                .withStyle(ChatFormatting.AQUA), true);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.8f, 1.2f);
        if (space) {
            event.setCanceled(true);
        }
    }

    /** The terminal whose ship contains this bed — cheap reject by distance, exact by hull membership. */
    private static JumpTerminalBlockEntity shipOf(ServerLevel level, BlockPos bed) {
        for (BlockPos candidate : ShipLife.terminals(level)) {
            if (Math.abs(candidate.getX() - bed.getX()) > SEARCH
                    || Math.abs(candidate.getY() - bed.getY()) > SEARCH
                    || Math.abs(candidate.getZ() - bed.getZ()) > SEARCH) continue;
            if (!(level.getBlockEntity(candidate) instanceof JumpTerminalBlockEntity term)) continue;
            // A full ship scan runs for each nearby terminal, so the cost grows with the number of
            // terminals within SEARCH.
            if (Ship.scan(level, candidate).contains(bed)) return term;
        }
        return null;
    }

    // Respawns are recorded here and handled on a later server tick.
    private static final Map<UUID, long[]> PENDING
            = new HashMap<>(); // uuid → {earliest tick, polls left}

    /** Queues a wake-aboard for a respawning player who has a bunk. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (ShipBeacon.bunk(player.server, player.getUUID()) == null) return;
        // A player returning to the dream isn't moved aboard at all.
        if (AbyssWorld.returningToDream(player)) return;
        // Start next tick, with up to 12 retries.
        PENDING.put(player.getUUID(), new long[]{player.server.getTickCount() + 1, 12L});
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) return;
        MinecraftServer server = event.getServer();
        long now = server.getTickCount();
        Iterator<Map.Entry<UUID, long[]>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, long[]> entry = it.next();
            if (now < entry.getValue()[0]) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Players who are offline or dead are dropped without clearing their bunk.
            if (player == null || !player.isAlive()) { it.remove(); continue; }
            int done = wakeAboard(server, player);
            // Once retries run out, a 0 result drops the entry but keeps the bunk.
            if (done == 0 && entry.getValue()[1] > 0) {
                // The ship isn't ready yet — try again in a second.
                entry.getValue()[0] = now + 20;
                entry.getValue()[1]--;
            } else {
                it.remove(); // handled, lost, or out of retries
            }
        }
    }

    /** Returns 1 (handled — woke aboard or already at the bed), 0 (not ready yet → keep waiting),
     *  or -1 (bunk lost and cleared). */
    private static int wakeAboard(MinecraftServer server, ServerPlayer player) {
        ShipBeacon.Bunk bunk = ShipBeacon.bunk(server, player.getUUID());
        if (bunk == null) return 1;
        GlobalPos anchor = ShipBeacon.where(server, bunk.ship());
        ServerLevel level = anchor == null ? null : server.getLevel(anchor.dimension());
        if (level == null) return lost(server, player);
        BlockPos terminal = anchor.pos();
        CruiseShip cruising = ShipFlight.shipAt(level, terminal);
        if (cruising != null
                && cruising.mode != CruiseShip.Mode.CRUISE && cruising.mode != CruiseShip.Mode.ALIGN) {
            return 0;
        }
        if (ShipFlight.busy(level, terminal)) return 0;
        BlockPos head = terminal.offset(bunk.offset());
        // The terminal must still belong to the same ship id and a bed must still be at the offset.
        if (!(level.getBlockEntity(terminal) instanceof JumpTerminalBlockEntity te)
                || !bunk.ship().equals(te.shipIdOrNull())
                || !(level.getBlockState(head).getBlock() instanceof BedBlock)) {
            return lost(server, player);
        }
        Vec3 at = standUp(level, head);
        AtmoShip atmo = PlanetFlight.at(level, terminal);
        if (atmo != null) {
            // The ship is flying in atmosphere: join it at the bed's offset once it's in FLY mode.
            if (atmo.mode != AtmoShip.Mode.FLY) return 0;
            PlanetFlight.join(player, atmo,
                    new Vector3d(at.x - (terminal.getX() + 0.5),
                            at.y - (terminal.getY() + 0.5), at.z - (terminal.getZ() + 0.5)));
            player.displayClientMessage(Component.translatable("message.dratalio.bunk.wake")
                    .withStyle(ChatFormatting.AQUA), true);
            return 1;
        }
        // Within 4 blocks, because 16 is a squared distance, the player is treated as already in
        // place.
        if (player.level() == level && player.position().distanceToSqr(at) < 16) return 1; // already at the bed
        SpaceTravel.transport(player, level, at, player.getYRot(), 0);
        player.displayClientMessage(Component.translatable("message.dratalio.bunk.wake")
                .withStyle(ChatFormatting.AQUA), true);
        return 1;
    }

    /** Clears the bunk and tells the player it is lost. */
    private static int lost(MinecraftServer server, ServerPlayer player) {
        ShipBeacon.setBunk(server, player.getUUID(), null);
        player.displayClientMessage(Component.translatable("message.dratalio.bunk.lost")
                .withStyle(ChatFormatting.RED), false);
        return -1;
    }

    /** A free standing spot beside the bed (foot first, then head), or on the head itself if none. */
    private static Vec3 standUp(ServerLevel level, BlockPos head) {
        BlockState bed = level.getBlockState(head);
        Direction facing = bed.getValue(BedBlock.FACING);
        BlockPos foot = head.relative(facing.getOpposite());
        for (BlockPos half : new BlockPos[]{foot, head}) {
            for (Direction d : new Direction[]{
                    facing.getClockWise(), facing.getCounterClockWise(), facing.getOpposite(), facing}) {
                BlockPos p = half.relative(d);
                // A spot counts only with two free blocks for the body and a solid block
                // underneath.
                if (free(level, p) && free(level, p.above()) && !free(level, p.below())) {
                    return new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
                }
            }
        }
        // The fallback spot is 0.5625 above the head block, which puts the player on the bed's top
        // surface.
        return new Vec3(head.getX() + 0.5, head.getY() + 0.5625, head.getZ() + 0.5);
    }

    private static boolean free(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }
}
