/*
 * Runs the end-cycle star through its server clock and checks the client side. Space music falls
 * to zero while the star is up, and the seen fact is recorded only for players watching from a
 * planet. After flee, no lap comes until one is brought again.
 */
package dev.dratalio.space;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.Dratalio;
import dev.dratalio.client.CodexClient;
import dev.dratalio.client.EndCycle;
import dev.dratalio.codex.CodexTracker;
import dev.dratalio.example.Example;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The end-cycle clock, brought by /dratalio astre, seen from the planets, calmed by flee. */
class EndCycleClockTest {

    /**
     * Creates a game and puts its player on Terra at height 100 with flying on, so the player
     * stays there through long tick runs.
     */
    private static Example onTerra(String name) {
        Example game = new Example(name, true);
        game.player.teleportTo(game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id("terra"))),
            0, 100, 0, 0, 0);
        game.player.getAbilities().flying = true;
        return game;
    }

    @Test
    void theStarComesAndLeavesItsFactWithThoseWhoSawIt() {
        Example game = onTerra("Watcher");
        // A second player joins in the overworld, to show that the fact needs a view from a
        // planet.
        ServerPlayer sleeper = new ServerPlayer(game.server, game.server.overworld(), "Sleeper");
        game.server.getPlayerList().placeNewPlayer(sleeper);
        game.tick(1);
        // Before any star, space music plays at full volume, 1.
        assertEquals(1f, EndCycle.spaceMusic());

        game.server.getCommands().performPrefixedCommand(game.player.createCommandSourceStack(), "/dratalio astre");
        // After 205 ticks the client's music is already silenced, yet the seen fact is still
        // missing from the server tracker.
        game.tick(205);
        assertEquals(0f, EndCycle.spaceMusic(), "the client's clock was synced: the star is up");
        assertFalse(CodexTracker.data(game.player).facts().contains(EndCycleClock.FACT_SEEN));

        // Ticks through the rest of the lap, CYCLE - 62 - START more ticks plus a margin of 5.
        // After that the fact must be in both the server tracker and the client codex.
        game.tick((int) (EndCycleClock.CYCLE - 62 - EndCycleClock.START) + 5);
        assertTrue(CodexTracker.data(game.player).facts().contains(EndCycleClock.FACT_SEEN));
        assertTrue(CodexClient.facts().contains(EndCycleClock.FACT_SEEN));
        assertFalse(CodexTracker.data(sleeper).facts().contains(EndCycleClock.FACT_SEEN), "not seen from the overworld");
    }

    @Test
    void afterFleeOnlyABroughtLapComes() {
        Example game = onTerra("Fugitive");
        // A lap brought 200 ticks ahead is cancelled at once by flee, so 1600 ticks pass with no
        // star.
        EndCycleClock.bring(game.server, 200);
        EndCycleClock.flee(game.server);
        game.tick(1600);
        assertEquals(1f, EndCycle.spaceMusic(), "calm: no star");
        assertFalse(CodexTracker.data(game.player).facts().contains(EndCycleClock.FACT_SEEN));

        // A lap brought after flee, here by the command, does reach the player.
        game.server.getCommands().performPrefixedCommand(game.player.createCommandSourceStack(), "/dratalio astre");
        game.tick(1600);
        assertTrue(CodexTracker.data(game.player).facts().contains(EndCycleClock.FACT_SEEN));
    }
}
