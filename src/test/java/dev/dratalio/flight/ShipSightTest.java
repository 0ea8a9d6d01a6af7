/*
 * Covers what clients learn about a ship cruising in the Helios lane. cruise builds a three-block
 * strip with a terminal 500 blocks along z from the first system's arrival point in space, sends
 * "flight" and keeps the ship found in slot 0. One test places a single stone block near the hull
 * and reads the crew's radar map from FlightClient by reflection. The other moves the player near
 * and then far from the ship and reads the pose ShipSightClient holds for its slot.
 */
package dev.dratalio.flight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.Dratalio;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.client.FlightClient;
import dev.dratalio.client.ShipSightClient;
import dev.dratalio.example.Example;
import dev.dratalio.jump.TerminalActionPayload;
import dev.dratalio.space.Planets;
import dev.dratalio.space.SpaceTravel;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** The crew's asteroid radar, and players outside a cruising ship seeing it. */
class ShipSightTest {
    Example game;
    ServerLevel space;
    BlockPos t;
    CruiseShip ship;

    void cruise(String pilot) {
        game = new Example(pilot, false);
        space = game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id("space_helios")));
        t = BlockPos.containing(SpaceTravel.arrivalPoint(Planets.SYSTEMS.get(0), true)).offset(0, 0, 500);
        for (int x = -1; x <= 1; x++) space.setBlock(t.offset(x, -1, 0), Blocks.STONE.defaultBlockState(), 3);
        space.setBlock(t, DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState(), 3);
        game.player.teleportTo(space, t.getX() + 1.5, t.getY(), t.getZ() + 0.5, 0, 0);
        game.tick(1);
        PacketDistributor.sendToServer(new TerminalActionPayload(t, "flight", ""));
        // The ship needs ten ticks to reach slot 0 before bySlot can find it.
        game.tick(10);
        ship = CruiseData.get(game.server).bySlot(0);
        assertNotNull(ship);
    }

    @Test
    @SuppressWarnings("unchecked")
    void radarShowsTheCrewTheAsteroidsAround() throws Exception {
        cruise("Lookout");
        // The rock is placed 96 blocks along x and 192 along z from the terminal, and 100 ticks
        // give the sweep time to reach the client.
        BlockPos rock = t.offset(96, 0, 192);
        space.setBlock(rock, Blocks.STONE.defaultBlockState(), 3);
        game.tick(100);
        // RADAR is a static map keyed by ship slot, so reflection reads it with a null instance.
        Field radar = FlightClient.class.getDeclaredField("RADAR");
        radar.setAccessible(true);
        double[] marks = ((Map<Integer, double[]>) radar.get(null)).get(ship.slot);
        assertNotNull(marks, "the sweep reached the crew's client");
        // The map entry must hold exactly three values, the rock's block coordinates, so no other
        // mark came back.
        assertArrayEquals(new double[] {rock.getX(), rock.getY(), rock.getZ()}, marks);
    }

    @Test
    void playersInOpenSpaceSeeTheCruisingShip() {
        cruise("Spotter");
        // Sixty blocks off is in range: after five ticks the client must hold a pose within one
        // block of the ship.
        Vec3 near = ship.position().add(60, 0, 0);
        game.player.teleportTo(space, near.x, near.y, near.z, 0, 0);
        game.tick(5);
        ShipSightClient.Sample seen = ShipSightClient.pose(ship.slot);
        assertNotNull(seen, "model and pose sent to a watcher in range");
        assertTrue(seen.pos().distanceTo(ship.position()) < 1);

        // At 5000 blocks the client must drop the pose within two ticks.
        Vec3 far = ship.position().add(5000, 0, 0);
        game.player.teleportTo(space, far.x, far.y, far.z, 0, 0);
        game.tick(2);
        assertNull(ShipSightClient.pose(ship.slot), "out of range: the ship is gone from sight");
    }
}
