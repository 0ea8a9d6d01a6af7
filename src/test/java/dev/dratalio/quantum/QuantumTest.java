/*
 * Uses a quantum key on a jump terminal standing on two stone blocks in the overworld, through the
 * client's interaction path. On a successful use one key is consumed and the terminal screen shows
 * the error. After a fixed delay the target becomes tenebris and the coordinates message and
 * Quantum.FACT arrive. The other test covers the refusals, for a terminal that is not idle or
 * already holds a key, and checks that breaking the terminal stops the pending reveal.
 */
package dev.dratalio.quantum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.block.JumpTerminalBlockEntity;
import dev.dratalio.client.TerminalScreen;
import dev.dratalio.codex.CodexTracker;
import dev.dratalio.example.Example;
import dev.dratalio.item.DratalioItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The quantum key in an idle jump terminal sets off the error, then points it at the hidden system. */
class QuantumTest {
    private final BlockPos pos = new BlockPos(40, 70, 40);
    private Example game;
    private ServerLevel level;
    private JumpTerminalBlockEntity terminal;

    @BeforeEach
    void standAtATerminal() {
        game = new Example("Keyholder", true);
        level = game.server.overworld();
        level.setBlock(pos.offset(1, -1, 0), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(pos.offset(0, -1, 0), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(pos, DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState(), 3);
        terminal = (JumpTerminalBlockEntity) level.getBlockEntity(pos);
        game.player.teleportTo(level, pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        // Two keys go in the hand, so a consumed key shows as the count dropping to one.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DratalioItems.QUANTUM_KEY.get(), 2));
        game.tick(2);
    }

    private void useKey() {
        // Clicks the terminal's east face, the side the player stands on.
        game.client.gameMode.useItemOn(game.client.player, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(pos), Direction.EAST, pos, false));
    }

    private List<String> keys() {
        return game.player.messages().stream().map(m -> m.getContents())
            .filter(c -> c instanceof TranslatableContents).map(c -> ((TranslatableContents) c).getKey()).toList();
    }

    @Test
    void theKeyRetargetsTheTerminalToTheHiddenSystem() {
        useKey();
        assertEquals(1, game.player.getMainHandItem().getCount());
        assertTrue(terminal.quantumKey());
        assertInstanceOf(TerminalScreen.class, game.client.screen);
        assertTrue(game.client.renderFrame().drawnText().contains(Component.translatable("terminal.dratalio.quantum.error").getString()));

        // Nothing comes after 239 ticks, but two more bring the reveal, so it falls 240 or 241
        // ticks after the key went in.
        game.tick(239);
        assertFalse(keys().contains("message.dratalio.quantum.coordinates"));
        game.tick(2);
        assertEquals("tenebris", terminal.target());
        assertTrue(keys().contains("message.dratalio.quantum.coordinates"));
        assertTrue(CodexTracker.data(game.player).facts().contains(Quantum.FACT));
        // Once retargeted, the error text is gone from the screen.
        assertFalse(game.client.renderFrame().drawnText().contains(Component.translatable("terminal.dratalio.quantum.error").getString()));
    }

    @Test
    void refusesASecondKeyOrABusyTerminalAndDropsABrokenOne() {
        // The phase is set directly; a use while charging is refused as busy and no key is taken
        // in.
        terminal.setPhase(JumpTerminalBlockEntity.Phase.CHARGING);
        useKey();
        assertEquals("message.dratalio.quantum.busy", keys().get(keys().size() - 1));
        assertFalse(terminal.quantumKey());

        terminal.setPhase(JumpTerminalBlockEntity.Phase.IDLE);
        // The first use takes a key and the second is refused as already, so the hand still holds
        // one.
        useKey();
        useKey();
        assertEquals("message.dratalio.quantum.already", keys().get(keys().size() - 1));
        assertEquals(1, game.player.getMainHandItem().getCount());

        // The terminal breaks right after the key went in; 250 ticks passes the reveal time, yet
        // no coordinates come.
        game.player.gameMode.destroyBlock(pos);
        game.tick(250);
        assertFalse(keys().contains("message.dratalio.quantum.coordinates"));
    }
}
