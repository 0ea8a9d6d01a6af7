/*
 * Drives jump-terminal plan mode end to end in an Example game: each test builds a small stone
 * keel in space_helios, sends terminal actions as client payloads, then checks the terminal block
 * entity's plan, the translation keys the player was told and the blocks left in the world. The
 * one "edit" action toggles: the first send turns plan mode on and the next saves and turns it
 * off. "flight" then launches a cruise ship, which is read back from CruiseData slot 0. Placing
 * and wand removal go through the player's game mode, so they meet the same checks a real click
 * would.
 */
package dev.dratalio.jump;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.Dratalio;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.block.JumpTerminalBlockEntity;
import dev.dratalio.example.Example;
import dev.dratalio.flight.CruiseData;
import dev.dratalio.flight.CruiseShip;
import dev.dratalio.space.Planets;
import dev.dratalio.space.SpaceTravel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** Editing a ship's plan from its terminal, and what an unfinished plan refuses. */
class ShipPlanTest {
    /**
     * Shared by every helper; build assigns all three, so it must run first in each test.
     */
    Example game;
    ServerLevel space;
    /**
     * Terminal position, taken from the first system's arrival point and moved 300 blocks toward
     * negative x.
     */
    BlockPos t;

    /** A terminal on a three-block keel (t below, then two east) in open space. */
    void build(String name) {
        game = new Example(name, false);
        space = game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id("space_helios")));
        t = BlockPos.containing(SpaceTravel.arrivalPoint(Planets.SYSTEMS.get(0), true)).offset(-300, 0, 0);
        // Keel stones sit one block below t at x offsets 0, 1 and 2; flag 3 updates neighbours and
        // sends the change to clients.
        for (int x = 0; x <= 2; x++) space.setBlock(t.offset(x, -1, 0), Blocks.STONE.defaultBlockState(), 3);
        space.setBlock(t, DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState(), 3);
        // The player stands at the centre of the block one south of the terminal, at the
        // terminal's height.
        game.player.teleportTo(space, t.getX() + 0.5, t.getY(), t.getZ() + 1.5, 0, 0);
        game.tick(1);
    }

    /**
     * Sends the action as the client would; the third payload field stays empty for both edit and
     * flight.
     */
    void action(BlockPos terminal, String what) {
        PacketDistributor.sendToServer(new TerminalActionPayload(terminal, what, ""));
    }

    /** Places stone at pos, as the player clicking that spot. */
    void place(ServerLevel level, BlockPos pos) {
        ItemStack stone = new ItemStack(Items.STONE);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, stone);
        // Aims at pos itself, and the tests only call this on empty spots, where the stone lands
        // at pos.
        game.player.gameMode.useItemOn(game.player, level, stone, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // Emptying the hand afterwards leaves the player holding nothing, which is what the
        // removal clicks below expect.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    JumpTerminalBlockEntity terminal(ServerLevel level, BlockPos pos) {
        // The cast assumes a jump terminal stands at pos; any other block entity throws
        // ClassCastException.
        return (JumpTerminalBlockEntity) level.getBlockEntity(pos);
    }

    boolean told(String key) {
        // Searches every message received so far, and nothing here clears them, so a key told
        // earlier in the test still counts.
        return game.player.messages().stream().anyMatch(m -> m.getContents() instanceof TranslatableContents t && t.getKey().equals(key));
    }

    @Test
    void editsThePlanAndSavesIt() {
        build("Planner");
        action(t, "edit");
        JumpTerminalBlockEntity plan = terminal(space, t);
        assertTrue(told("message.dratalio.ship.edit_on") && plan.editing());
        // Plan mode seeds the plan from the hull found around the terminal, which here reaches the
        // far end of the keel.
        assertTrue(plan.planContains(t.offset(2, -1, 0)), "the plan starts from the detected hull");

        place(space, t.offset(3, -1, 0));
        assertTrue(plan.planContains(t.offset(3, -1, 0)), "a block touching the plan joins it");
        // This spot is six blocks north of the terminal with nothing beside it, so the placement
        // is cancelled and the spot stays air.
        place(space, t.offset(0, 0, -6));
        assertTrue(told("message.dratalio.ship.not_connected"));
        assertTrue(space.getBlockState(t.offset(0, 0, -6)).isAir(), "a loose block near the plan is refused");

        // A shift-click with an empty hand acts as the wand: the block leaves the plan but stays
        // in the world, as the check after takeoff shows.
        game.player.setShiftKeyDown(true);
        game.player.gameMode.useItemOn(game.player, space, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(t.offset(3, -1, 0)), Direction.UP, t.offset(3, -1, 0), false));
        game.player.setShiftKeyDown(false);
        assertTrue(told("message.dratalio.ship.removed") && !plan.planContains(t.offset(3, -1, 0)), "the wand takes a block out");

        // The second edit saves and ends plan mode.
        action(t, "edit");
        assertTrue(told("message.dratalio.ship.saved") && !plan.editing());
        action(t, "flight");
        // Ten ticks give the flight action time to start the cruise, which then occupies slot 0.
        game.tick(10);
        CruiseShip ship = CruiseData.get(game.server).bySlot(0);
        assertNotNull(ship);
        assertTrue(space.getBlockState(t.offset(3, -1, 0)).is(Blocks.STONE), "a block left out of the plan stays behind");

        // ship.anchor is used as the terminal's new position, so keel is the moved ship's
        // counterpart of the block that was left behind.
        BlockPos keel = ship.anchor.offset(3, -1, 0);
        place(space, keel);
        assertTrue(told("message.dratalio.ship.edit_to_build") && space.getBlockState(keel).isAir(), "no building in the lane outside plan mode");
        // Editing through the terminal at its new position makes the same placement succeed.
        action(ship.anchor, "edit");
        place(space, keel);
        assertTrue(terminal(space, ship.anchor).planContains(keel), "a cruising ship's plan is edited in flight");
    }

    @Test
    void unfinishedPlansRefuseToSaveOrFly() {
        build("Drafter");
        // Flight is requested while plan mode is still on.
        action(t, "edit");
        action(t, "flight");
        game.tick(10);
        assertTrue(told("message.dratalio.ship.finish_editing"));
        assertNull(CruiseData.get(game.server).bySlot(0), "no takeoff while editing");

        // Breaking the middle keel stone cuts the far one off from the stone under the terminal.
        game.player.gameMode.destroyBlock(t.offset(1, -1, 0));
        action(t, "edit");
        assertTrue(told("message.dratalio.ship.not_connected") && terminal(space, t).editing(), "a detached block keeps plan mode on");

        // Refilling the gap lets the next edit save and turn plan mode off.
        place(space, t.offset(1, -1, 0));
        action(t, "edit");
        assertFalse(terminal(space, t).editing());
        // The hull is broken again only after saving, so it is the flight check that finds the
        // block detached.
        game.player.gameMode.destroyBlock(t.offset(1, -1, 0));
        action(t, "flight");
        game.tick(10);
        assertTrue(told("message.dratalio.ship.detached"));
        assertNull(CruiseData.get(game.server).bySlot(0), "no takeoff with a detached hull");
    }

    @Test
    void theWandTakesOutABedsOtherHalfButNotTheBedBesideIt() {
        build("Bunkmate");
        // Two east-facing beds at z 0 and z 1, each with its foot at x+1 and its head at x+2; the
        // default bed part is the foot.
        for (int z = 0; z <= 1; z++) {
            space.setBlock(t.offset(2, 0, z), Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.EAST).setValue(BedBlock.PART, BedPart.HEAD), 3);
            space.setBlock(t.offset(1, 0, z), Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.EAST), 3);
        }
        action(t, "edit");
        JumpTerminalBlockEntity plan = terminal(space, t);
        assertTrue(plan.planContains(t.offset(1, 0, 1)) && plan.planContains(t.offset(2, 0, 1)));

        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.player.setShiftKeyDown(true);
        // The wand click hits only the foot of the z=0 bed.
        game.player.gameMode.useItemOn(game.player, space, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(t.offset(1, 0, 0)), Direction.UP, t.offset(1, 0, 0), false));
        game.player.setShiftKeyDown(false);
        assertFalse(plan.planContains(t.offset(1, 0, 0)) || plan.planContains(t.offset(2, 0, 0)), "both halves of the bed leave");
        assertTrue(plan.planContains(t.offset(1, 0, 1)) && plan.planContains(t.offset(2, 0, 1)), "the bed beside it stays");
    }
}
