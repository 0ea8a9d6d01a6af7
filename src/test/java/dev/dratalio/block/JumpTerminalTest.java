/*
 * Places jump and shuttle terminals as a server player and drives them both by items used on them
 * and by terminal action packets sent from the client. The first test checks placement facing,
 * opening the screen and its ship scan, the cell cap and client sync, modules that go in once, a
 * colour change gated by the colour module, and the quantum key. The second upgrades a shuttle
 * terminal in place and checks that its cells and target survive and that targets refused for want
 * of a key, or unknown, leave it unchanged.
 */
package dev.dratalio.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.client.TerminalScreen;
import dev.dratalio.example.Example;
import dev.dratalio.item.DratalioItems;
import dev.dratalio.jump.TerminalActionPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** The jump terminal placed, opened, and fitted with cells, modules, the quantum key and the shuttle upgrade. */
class JumpTerminalTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own game, level and floor.
     */
    private final Example game = new Example("Terminal", true);
    private final ServerLevel level = game.player.serverLevel();
    private final BlockPos floor = new BlockPos(0, 63, 0);

    /**
     * Puts the stack in the main hand and uses it on the given face of pos; the same stack is
     * returned, so callers read from its count what the block took.
     */
    private ItemStack use(ItemLike item, int count, BlockPos pos, Direction face) {
        ItemStack stack = new ItemStack(item, count);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        game.player.gameMode.useItemOn(game.player, level, stack, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false));
        return stack;
    }

    /**
     * Stone floor at (0,63,0) and the player 2 blocks east looking west, so the item placed on its
     * top face lands at floor.above() facing the player.
     */
    private JumpTerminalBlockEntity placeTerminal(ItemLike item) {
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        game.player.teleportTo(level, 2.5, 64, 0.5, 90f, 0f); // looking west
        use(item, 1, floor, Direction.UP);
        return (JumpTerminalBlockEntity) level.getBlockEntity(floor.above());
    }

    /**
     * True when any message sent to the player is a translatable text with this exact key;
     * arguments are ignored.
     */
    private boolean told(String key) {
        return game.player.messages().stream().anyMatch(m -> m.getContents() instanceof TranslatableContents t && t.getKey().equals(key));
    }

    @Test
    void placedFacingThePlayerOpensItsScreenAndTakesCellsModulesAndKey() {
        BlockPos pos = floor.above();
        JumpTerminalBlockEntity terminal = placeTerminal(DratalioBlocks.JUMP_TERMINAL.get());
        // The player stands east of the block, so a terminal placed facing its placer faces EAST.
        assertEquals(Direction.EAST, level.getBlockState(pos).getValue(JumpTerminalBlock.FACING));

        // An empty hand makes the client's use open the screen instead of offering an item.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.client.gameMode.useItemOn(game.client.player, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(pos), Direction.EAST, pos, false));
        assertInstanceOf(TerminalScreen.class, game.client.screen);
        // Opening the screen is what runs the scan, so the state and block count are read after
        // it.
        assertEquals(JumpTerminalBlockEntity.ShipState.OK, terminal.shipState()); // the screen's scan
        assertEquals(2, terminal.shipBlocks());

        // Of the 20 cells offered the terminal keeps 16 and 4 stay in the stack, so 16 is the most
        // it holds.
        ItemStack cells = use(DratalioItems.JUMP_CELL.get(), 20, pos, Direction.EAST);
        assertEquals(16, terminal.cells());
        assertEquals(4, cells.getCount());
        assertTrue(told("message.dratalio.terminal.cells"));
        game.tick(1);
        // One tick later the client's copy of the block entity must show the same 16 cells.
        assertEquals(16, ((JumpTerminalBlockEntity) game.client.level.getBlockEntity(pos)).cells());
        assertTrue(game.client.renderFrame().drawnText().contains(Component.translatable("terminal.dratalio.drive.cells").getString()));

        use(DratalioItems.TERMINAL_RADAR_MODULE.get(), 1, pos, Direction.EAST);
        // A second radar module is refused: its stack keeps its 1 item.
        ItemStack second = use(DratalioItems.TERMINAL_RADAR_MODULE.get(), 1, pos, Direction.EAST);
        assertTrue(terminal.radarModule());
        assertEquals(1, second.getCount());

        // Without the colour module the palette request is ignored and the palette stays "night".
        PacketDistributor.sendToServer(new TerminalActionPayload(pos, "color", "ink"));
        assertEquals("night", terminal.palette()); // no colour module yet
        use(DratalioItems.TERMINAL_COLOR_MODULE.get(), 1, pos, Direction.EAST);
        PacketDistributor.sendToServer(new TerminalActionPayload(pos, "color", "ink"));
        assertEquals("ink", terminal.palette());

        ItemStack key = use(DratalioItems.QUANTUM_KEY.get(), 1, pos, Direction.EAST);
        assertTrue(terminal.quantumKey());
        // The key is taken out of the stack, leaving count 0.
        assertEquals(0, key.getCount());
    }

    @Test
    void aShuttleTerminalIsUpgradedByAJumpTerminalKeepingItsData() {
        BlockPos pos = floor.above();
        // Five cells and the target "vesta" are set on the shuttle terminal so the upgrade can be
        // checked for keeping them.
        placeTerminal(DratalioBlocks.SHUTTLE_TERMINAL.get()).setCells(5);
        PacketDistributor.sendToServer(new TerminalActionPayload(pos, "target", "vesta"));
        assertEquals("vesta", ((JumpTerminalBlockEntity) level.getBlockEntity(pos)).target());

        // Using a jump terminal on a shuttle terminal swaps the block in place: it keeps the
        // facing, consumes the jump terminal and gives the player back a shuttle terminal item.
        ItemStack jump = use(DratalioBlocks.JUMP_TERMINAL.get(), 1, pos, Direction.EAST);
        assertTrue(level.getBlockState(pos).is(DratalioBlocks.JUMP_TERMINAL.get()));
        assertEquals(Direction.EAST, level.getBlockState(pos).getValue(JumpTerminalBlock.FACING));
        assertEquals(0, jump.getCount());
        JumpTerminalBlockEntity upgraded = (JumpTerminalBlockEntity) level.getBlockEntity(pos);
        assertEquals(5, upgraded.cells());
        assertEquals("vesta", upgraded.target());
        assertTrue(game.player.getInventory().contains(new ItemStack(DratalioBlocks.SHUTTLE_TERMINAL_ITEM.get())));
        assertTrue(told("message.dratalio.shuttle.upgraded"));

        // "tenebris" is refused because no quantum key is fitted and "nowhere" because it names no
        // target; both leave "vesta".
        PacketDistributor.sendToServer(new TerminalActionPayload(pos, "target", "tenebris")); // hidden: no key
        PacketDistributor.sendToServer(new TerminalActionPayload(pos, "target", "nowhere"));
        assertEquals("vesta", upgraded.target());
        assertFalse(upgraded.quantumKey());
    }
}
