/*
 * Tests leaving and reboarding a cruising ship. cruise lays a 5x5 stone floor with a terminal at
 * the first system's arrival point in Helios space, sends "flight" and keeps the slot-0 ship, with
 * the pilot inside its lane. The tests teleport the player around the hull's anchor and tick. They
 * then check for the spacewalk and reboard messages and use Cruise.inLane or slotAt to tell
 * whether the player is aboard. ShipSight.toSpace maps a point near the hull in the lane to the
 * matching point in open space, and both directions are checked through it.
 */
package dev.dratalio.flight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.Dratalio;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.example.Example;
import dev.dratalio.jump.TerminalActionPayload;
import dev.dratalio.space.Planets;
import dev.dratalio.space.SpaceTravel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** Stepping off a cruising ship into open space, and boarding it again. */
class SpacewalkTest {
    Example game;
    ServerLevel space;
    CruiseShip ship;

    /** A 5x5 floor with a terminal, flown from open space into the cruise lane with its pilot. */
    void cruise(String pilot) {
        game = new Example(pilot, false);
        space = game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id("space_helios")));
        BlockPos t = BlockPos.containing(SpaceTravel.arrivalPoint(Planets.SYSTEMS.get(0), true));
        // The 5x5 floor lies one block below the terminal, so a point at anchor y + 1 is above the
        // deck and anchor y - 1 is inside the stone.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) space.setBlock(t.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
        space.setBlock(t, DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState(), 3);
        game.player.teleportTo(space, t.getX() + 1.5, t.getY(), t.getZ() + 0.5, 0, 0);
        game.tick(1);
        PacketDistributor.sendToServer(new TerminalActionPayload(t, "flight", ""));
        game.tick(10);
        ship = CruiseData.get(game.server).bySlot(0);
        assertNotNull(ship);
        assertEquals(0, Cruise.slotAt(game.player.getX()), "the pilot rides along into the lane");
    }

    boolean told(String key) {
        return game.player.messages().stream().anyMatch(m -> m.getContents() instanceof TranslatableContents t && t.getKey().equals(key));
    }

    @Test
    void ejectsOffTheHullAndReboardsFromOpenSpace() {
        cruise("Walker");
        BlockPos a = ship.anchor;
        // Six blocks above the anchor keeps the player aboard. The next step uses 14 blocks to go
        // past the limit.
        game.player.teleportTo(space, a.getX() + 0.5, a.getY() + 6, a.getZ() + 0.5, 0, 0);
        game.tick(8);
        assertTrue(Cruise.inLane(space.dimension(), game.player.getX()), "within 8 blocks of the hull: still aboard");

        Vec3 off = new Vec3(a.getX() + 0.5, a.getY() + 14, a.getZ() + 0.5);
        game.player.teleportTo(space, off.x, off.y, off.z, 0, 0);
        game.tick(8);
        assertTrue(told("message.dratalio.flight.spacewalk"));
        // The spacewalk places the player at the open-space match of where they stood, within two
        // blocks.
        assertTrue(game.player.position().distanceTo(ShipSight.toSpace(ship, off)) < 2, "out at the matching space position");

        // A point just above the deck, mapped into open space, brings the player back within 40
        // ticks, back into slot 0 and standing near deck level at anchor y.
        Vec3 deck = ShipSight.toSpace(ship, new Vec3(a.getX() + 1.5, a.getY() + 1, a.getZ() + 0.5));
        game.player.teleportTo(space, deck.x, deck.y, deck.z, 0, 0);
        game.tick(40);
        assertTrue(told("message.dratalio.flight.reboard"));
        assertEquals(0, Cruise.slotAt(game.player.getX()));
        assertTrue(game.player.position().distanceTo(new Vec3(a.getX() + 1.5, a.getY(), a.getZ() + 0.5)) < 2, "back on the deck");
    }

    @Test
    void boardsNeitherAFastShipNorIntoItsHull() {
        cruise("Castaway");
        BlockPos a = ship.anchor;
        game.player.teleportTo(space, a.getX() + 0.5, a.getY() + 14, a.getZ() + 0.5, 0, 0);
        game.tick(40);
        assertTrue(told("message.dratalio.flight.spacewalk"));
        // The mapped point is inside the stone floor, and four ticks there must not put the player
        // back in the lane.
        Vec3 floor = ShipSight.toSpace(ship, new Vec3(a.getX() + 1.5, a.getY() - 1, a.getZ() + 0.5));
        game.player.teleportTo(space, floor.x, floor.y, floor.z, 0, 0);
        game.tick(4);
        assertFalse(Cruise.inLane(space.dimension(), game.player.getX()), "no room to stand inside the floor");

        Vec3 deck = ShipSight.toSpace(ship, new Vec3(a.getX() + 1.5, a.getY() + 1, a.getZ() + 0.5));
        game.player.teleportTo(space, deck.x, deck.y, deck.z, 0, 0);
        // The speed is raised before the single tick, so the boarding check already sees the fast
        // ship.
        ship.speed = 200;
        game.tick(1);
        assertFalse(Cruise.inLane(space.dimension(), game.player.getX()), "a ship faster than 30 can't be boarded");
    }
}
