/*
 * Checks the wake-up caption chosen on first join and after each death. The caption index is
 * stored in the player's WakeUp data as last, and the client scene is checked through
 * WakeEffect.active and the drawn frame text. dieAndRespawn kills with out-of-world damage, ticks,
 * and returns the new player from respawn, which callers must use from then on. drawnUntil polls
 * frames in real time because the scene shows on the client's own clock rather than with server
 * ticks.
 */
package dev.dratalio.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.client.WakeEffect;
import dev.dratalio.example.Example;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** The wake-up caption on first join and after each death, never the same one twice in a row. */
class WakeUpTest {

    private static ServerPlayer dieAndRespawn(Example game, ServerPlayer p) {
        // 1000 damage from falling out of the world is enough to kill a full-health player.
        p.hurt(p.damageSources().fellOutOfWorld(), 1000);
        game.tick(1);
        // The false flag marks a respawn after death, and the player object it returns replaces
        // the old one.
        return game.server.getPlayerList().respawn(p, false);
    }

    private static String caption(int n) {
        return Component.translatable("wake.dratalio.message." + n).getString();
    }

    /** The text of the frames drawn until the caption shows (the scene opens once the world has settled), at most 3 s. */
    private static List<String> drawnUntil(Example game, int caption) throws InterruptedException {
        List<String> drawn = List.of();
        // Polls up to 30 frames 100 ms apart, about three seconds, and stops early once the
        // caption's text is drawn. It returns the last frame's text either way.
        for (int frame = 0; frame < 30 && !drawn.contains(caption(caption)); frame++) {
            Thread.sleep(100);
            drawn = game.client.renderFrame().drawnText();
        }
        return drawn;
    }

    @Test
    void theFirstJoinWakesWithACaption() throws InterruptedException {
        Example game = new Example("Dreamer", false);
        int caption = game.player.getData(WakeUp.DATA).last;
        // The chosen index must lie in [0, MESSAGES), one of the translated
        // wake.dratalio.message.n keys.
        assertTrue(caption >= 0 && caption < WakeUp.MESSAGES);
        assertTrue(WakeEffect.active());

        List<String> drawn = drawnUntil(game, caption);
        assertTrue(drawn.contains(caption(caption)), drawn::toString);
    }

    @Test
    void deathsWakeWithAnotherCaptionOtherRespawnsDoNot() throws InterruptedException {
        Example game = new Example("Sleepwalker", false);
        ServerPlayer p = game.player;
        int joined = p.getData(WakeUp.DATA).last;
        p = dieAndRespawn(game, p);
        int woke = p.getData(WakeUp.DATA).last;
        assertNotEquals(joined, woke);
        List<String> drawn = drawnUntil(game, woke);
        assertTrue(drawn.contains(caption(woke)), () -> "the death's caption, not the join's: " + drawn);

        // Nineteen more deaths each must pick a caption other than the one just before it, so no
        // caption repeats twice in a row.
        for (int death = 1; death < 20; death++) {
            int before = p.getData(WakeUp.DATA).last;
            p = dieAndRespawn(game, p);
            assertNotEquals(before, p.getData(WakeUp.DATA).last);
        }
        game.tick(1);
        assertTrue(WakeEffect.active());

        int last = p.getData(WakeUp.DATA).last;
        // Passing true marks a respawn that is not a death, as when leaving the End, so last must
        // not change.
        p = game.server.getPlayerList().respawn(p, true);
        assertEquals(last, p.getData(WakeUp.DATA).last, "no death, no wake");

        // A spectator who dies and respawns keeps the same caption index.
        p.setGameMode(GameType.SPECTATOR);
        p = dieAndRespawn(game, p);
        assertEquals(last, p.getData(WakeUp.DATA).last, "spectators don't wake");
    }
}
