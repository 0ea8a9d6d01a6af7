/*
 * Tests how ships hold air in space. A closed stone hull with a terminal inside counts as a ship,
 * so a player inside is told they are aboard and the client's ShipAmbience agrees, until a broken
 * wall lets the air out. A second test checks that flowing water in space is removed outside ships
 * but kept inside, while source blocks and other dimensions are left alone. build makes a fresh
 * game with the hull 300 blocks east of the first system's arrival point and the player ten blocks
 * away.
 */
package dev.dratalio.jump;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.Dratalio;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.client.ShipAmbience;
import dev.dratalio.example.Example;
import dev.dratalio.space.Planets;
import dev.dratalio.space.SpaceTravel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** A ship's sealed interior, its breach, and loose fluids in space. */
class ShipLifeTest {
    Example game;
    ServerLevel space;
    BlockPos c;

    /** A hollow 5x5x5 stone hull in open space around c, its terminal inside; the player outside. */
    void build(String name) {
        game = new Example(name, false);
        space = game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id("space_helios")));
        c = BlockPos.containing(SpaceTravel.arrivalPoint(Planets.SYSTEMS.get(0), true)).offset(300, 0, 0);
        for (int x = -2; x <= 2; x++) for (int y = -2; y <= 2; y++) for (int z = -2; z <= 2; z++) {
            // Only cells whose largest offset is 2 are stone, a 98-block shell around a 3x3x3 air
            // space centred on c.
            if (Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z))) == 2) space.setBlock(c.offset(x, y, z), Blocks.STONE.defaultBlockState(), 3);
        }
        // The terminal sits in a corner of the interior.
        space.setBlock(c.offset(-1, -1, -1), DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState(), 3);
        game.player.teleportTo(space, c.getX() + 10.5, c.getY(), c.getZ() + 0.5, 0, 0);
        game.tick(3);
    }

    boolean told(String key) {
        return game.player.messages().stream().anyMatch(m -> m.getContents() instanceof TranslatableContents t && t.getKey().equals(key));
    }

    @Test
    void sealedHullHoldsAirUntilBreached() {
        build("Breather");
        assertFalse(ShipAmbience.aboard());
        // At c's y minus one the player stands on the hull's floor inside, clear of the terminal's
        // corner.
        game.player.teleportTo(space, c.getX() + 0.5, c.getY() - 1, c.getZ() + 0.5, 0, 0);
        game.tick(2);
        assertTrue(told("message.dratalio.ship.aboard"));
        assertTrue(ShipAmbience.aboard(), "the client knows it is aboard");

        // Breaking the wall block two east of c opens the hull.
        game.player.gameMode.destroyBlock(c.offset(2, 0, 0));
        game.tick(4);
        assertTrue(told("message.dratalio.ship.breach"));
        assertFalse(ShipAmbience.aboard(), "no air left aboard");
    }

    @Test
    void flowingFluidSurvivesOnlyInsideShipsInSpace() {
        build("Plumber");
        BlockState flowing = Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 2);
        // loose is four blocks beyond the hull's east wall, aboard is inside the hull, and source
        // is next to loose.
        BlockPos loose = c.offset(6, 0, 0), aboard = c.offset(1, 0, 1), source = c.offset(7, 0, 0);
        space.setBlock(loose, flowing, 3);
        space.setBlock(aboard, flowing, 3);
        space.setBlock(source, Blocks.WATER.defaultBlockState(), 3);
        // The same flowing state at c, but in the overworld.
        game.server.overworld().setBlock(c, flowing, 3);
        // A single tick is enough for loose flow to be cleared.
        game.tick(1);
        assertTrue(space.getBlockState(loose).isAir(), "loose flow in space is cleared");
        assertTrue(space.getBlockState(aboard).is(Blocks.WATER), "flow inside a ship is kept");
        assertTrue(space.getBlockState(source).is(Blocks.WATER), "source blocks stay");
        assertTrue(game.server.overworld().getBlockState(c).is(Blocks.WATER), "off space nothing is cleared");
    }
}
