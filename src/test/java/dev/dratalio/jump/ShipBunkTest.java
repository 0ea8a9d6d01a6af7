/*
 * Tests ship bunks. Using a bed on a ship's deck registers it in ShipBeacon as the player's bunk,
 * and respawning wakes the player beside it even after the ship has moved into cruise; a bed off
 * any ship is refused, and a broken bunk is cleared. build makes a fresh game and a small deck
 * with a jump terminal and a bed in space_helios, use clicks a block with an empty hand, and
 * respawn swaps in the respawned player and ticks so the wake-up has run.
 */
package dev.dratalio.jump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.Dratalio;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.example.Example;
import dev.dratalio.flight.Cruise;
import dev.dratalio.flight.CruiseData;
import dev.dratalio.flight.CruiseShip;
import dev.dratalio.flight.ShipBeacon;
import dev.dratalio.space.Planets;
import dev.dratalio.space.SpaceTravel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** A bed aboard a ship becomes the player's bunk, where they wake after respawning. */
class ShipBunkTest {
    Example game;
    ServerLevel space;
    BlockPos t;

    /** A 5x5 floor in open space with a terminal and a bed (head at t+2 x). */
    void build(String name) {
        game = new Example(name, false);
        space = game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id("space_helios")));
        // The deck lies 300 blocks north of the first system's arrival point.
        t = BlockPos.containing(SpaceTravel.arrivalPoint(Planets.SYSTEMS.get(0), true)).offset(0, 0, -300);
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) space.setBlock(t.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
        space.setBlock(t, DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState(), 3);
        // The bed faces east, its head two blocks and its foot one block east of the terminal,
        // both on the 5x5 floor.
        space.setBlock(t.offset(2, 0, 0), Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.EAST).setValue(BedBlock.PART, BedPart.HEAD), 3);
        space.setBlock(t.offset(1, 0, 0), Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.EAST), 3);
        // The player stands on the floor one block south of the terminal.
        game.player.teleportTo(space, t.getX() + 0.5, t.getY(), t.getZ() + 1.5, 0, 0);
    }

    void use(BlockPos pos) {
        // The hit is at the block's centre, on its top face, with no item in hand.
        game.player.gameMode.useItemOn(game.player, space, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    boolean told(ServerPlayer p, String key) {
        return p.messages().stream().anyMatch(m -> m.getContents() instanceof TranslatableContents t && t.getKey().equals(key));
    }

    ServerPlayer respawn() {
        // respawn returns a new player object, so later checks must use it instead of game.player.
        ServerPlayer fresh = game.server.getPlayerList().respawn(game.player, false);
        game.tick(3);
        return fresh;
    }

    @Test
    void wakesBesideTheBunkWhereverTheShipFlew() {
        build("Napper");
        // Clicking the foot of the bed is enough to set the bunk.
        use(t.offset(1, 0, 0));
        assertTrue(told(game.player, "message.dratalio.bunk.set"));
        PacketDistributor.sendToServer(new TerminalActionPayload(t, "flight", ""));
        game.tick(10);
        // Ten ticks after the flight action, the ship holds cruise slot 0.
        CruiseShip ship = CruiseData.get(game.server).bySlot(0);
        assertNotNull(ship);

        ServerPlayer fresh = respawn();
        assertTrue(told(fresh, "message.dratalio.bunk.wake"));
        assertEquals(space, fresh.level());
        assertEquals(0, Cruise.slotAt(fresh.getX()), "aboard the cruising ship");
        // The head stays two blocks east of the terminal, which is now the ship's anchor, so
        // waking within 2 blocks of it means the bunk moved with the ship.
        assertTrue(fresh.position().distanceTo(Vec3.atCenterOf(ship.anchor.offset(2, 0, 0))) < 2, "beside the bed");
    }

    @Test
    void bedsOffShipAndLostBunks() {
        build("Drowsy");
        // This bed is 10 blocks south, off the floor, which spans only 2 blocks each way.
        space.setBlock(t.offset(0, 0, 10), Blocks.RED_BED.defaultBlockState().setValue(BedBlock.PART, BedPart.HEAD), 3);
        use(t.offset(0, 0, 10));
        assertTrue(told(game.player, "message.dratalio.bunk.no_ship"));
        assertNull(ShipBeacon.bunk(game.server, game.player.getUUID()));

        // The bunk on the ship is set, then its head is broken before the respawn.
        use(t.offset(2, 0, 0));
        game.player.gameMode.destroyBlock(t.offset(2, 0, 0));
        ServerPlayer fresh = respawn();
        assertTrue(told(fresh, "message.dratalio.bunk.lost"));
        assertNull(ShipBeacon.bunk(game.server, fresh.getUUID()), "the lost bunk is cleared");
        // With the bunk lost, the player respawns in the overworld.
        assertEquals(game.server.overworld(), fresh.level());
    }
}
