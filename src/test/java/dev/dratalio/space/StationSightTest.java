/*
 * Sets up a Stellar Base and a small ship in the Helios space, then flies the ship into the cruise
 * lane. Checks that the base's scanned hull, measured by StationSight.nearestHull from a fixed
 * point, reaches the client's station map. Also checks that edits are rescanned and that a removed
 * base is withdrawn.
 */
package dev.dratalio.space;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.Dratalio;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.client.StationSightClient;
import dev.dratalio.example.Example;
import dev.dratalio.flight.Cruise;
import dev.dratalio.item.DratalioItems;
import dev.dratalio.jump.TerminalActionPayload;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A Stellar Base's hull is scanned and streamed to a player cruising within sight of it. */
class StationSightTest {
    private final BlockPos beacon = new BlockPos(-5000, 100, 5000);
    /**
     * A point 3 blocks east of the beacon's centre; its distance to the nearest known hull shows
     * how much of the base has been scanned.
     */
    private final Vec3 aside = new Vec3(beacon.getX() + 3.5, 100.5, beacon.getZ() + 0.5);
    private Example game;
    private ServerLevel space;

    /** A base on a 3x3 deck, and a small ship 40 blocks off whose pilot takes it into the cruise lane. */
    @BeforeEach
    void cruisePastABase() {
        game = new Example("Sighter", true);
        game.player.setGameMode(GameType.CREATIVE);
        space = game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id("space_helios")));
        // The jump terminal stands 40 blocks east, and both it and the beacon get a 3x3 stone deck
        // one block below.
        BlockPos terminal = beacon.offset(40, 0, 0);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                space.setBlock(beacon.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
                space.setBlock(terminal.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        space.setBlock(beacon, Blocks.BEACON.defaultBlockState(), 3);
        space.setBlock(terminal, DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState(), 3);
        game.player.teleportTo(space, beacon.getX() + 2.5, 100, beacon.getZ() + 0.5, 0, 0);
        // Holding the module beside the beacon, the player names it Harbour; 20 ticks later,
        // before any cruising, the distance is 2.5.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DratalioItems.STELLAR_BASE_MODULE.get()));
        game.tick(2);
        PacketDistributor.sendToServer(new StellarBases.NamePayload(beacon, "Harbour"));
        game.tick(20);
        assertEquals(2.5, StationSight.nearestHull(space.dimension(), aside), 1e-9);

        // The player moves onto the ship's deck and sends the terminal's "flight" action; after 60
        // ticks the player's x lies in the cruise lane.
        game.player.teleportTo(space, terminal.getX() + 1.5, 100, terminal.getZ() + 0.5, 0, 0);
        game.tick(2);
        PacketDistributor.sendToServer(new TerminalActionPayload(terminal, "flight", ""));
        game.tick(60);
        assertTrue(Cruise.inLane(space.dimension(), game.player.getX()), "cruising");
    }

    private boolean clientHasStation() throws ReflectiveOperationException {
        // Reads the client's private static STATIONS map by reflection; its keys join the
        // dimension id and the beacon's packed position with "|".
        Field stations = StationSightClient.class.getDeclaredField("STATIONS");
        stations.setAccessible(true);
        return ((Map<?, ?>) stations.get(null)).containsKey("dratalio:space_helios|" + beacon.asLong());
    }

    @Test
    void streamsTheStationModelToACruisingCrew() throws Exception {
        // Once the crew is cruising, the distance drops to 1.5 and the client holds the station.
        assertEquals(1.5, StationSight.nearestHull(space.dimension(), aside), 1e-9);
        assertTrue(clientHasStation());
    }

    @Test
    void rescansAnEditedStationAndWithdrawsARemovedOne() throws Exception {
        // A stone block at (2,-1,0) extends the deck toward the point. The distance stays 1.5 for
        // 300 ticks and becomes 0.5 by 600.
        space.setBlock(beacon.offset(2, -1, 0), Blocks.STONE.defaultBlockState(), 3);
        game.tick(300);
        assertEquals(1.5, StationSight.nearestHull(space.dimension(), aside), 1e-9, "not before the version gap");
        game.tick(300);
        assertEquals(0.5, StationSight.nearestHull(space.dimension(), aside), 1e-9);

        // With the beacon gone, 120 ticks remove the station from the client and leave no hull, so
        // the distance is infinite.
        space.setBlock(beacon, Blocks.AIR.defaultBlockState(), 3);
        game.tick(120);
        assertFalse(clientHasStation());
        assertEquals(Double.POSITIVE_INFINITY, StationSight.nearestHull(space.dimension(), aside));
    }
}
