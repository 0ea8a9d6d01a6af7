/*
 * Exercises the stellar jukebox as a creative player standing two blocks away, using its screen
 * through clicks worked out from the screen's layout, and listening through the client's sound
 * manager. One test plays a song, turns repeat off and lets the song end, then turns repeat back
 * on, lets a second song play past its length, and stops it. The other sends play requests
 * straight to the server and checks that an unknown song and a player out of reach are refused,
 * then checks the song's loudness and cutoff as the player moves away.
 */
package dev.dratalio.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.client.StellarJukeboxScreen;
import dev.dratalio.example.Example;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The stellar jukebox plays, loops and stops through its screen; its music is heard near it. */
class StellarJukeboxTest {
    /**
     * The box stands at x 2 on the stone row, two blocks from where the player waits at x 0.5.
     */
    private static final BlockPos BOX = new BlockPos(2, 65, 0);
    private Example game;
    private ServerLevel level;

    @BeforeEach
    void start() {
        game = new Example("Listener", true);
        level = game.server.overworld();
        // A stone row from x -1 to 3 at y 64 holds the box and the player.
        for (int x = -1; x <= 3; x++) level.setBlock(new BlockPos(x, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(BOX, DratalioBlocks.STELLAR_JUKEBOX.get().defaultBlockState(), 3);
        // An empty slot 0 means the client's use opens the screen instead of using an item.
        game.player.getInventory().setItem(0, ItemStack.EMPTY);
        game.player.setGameMode(GameType.CREATIVE);
        game.player.getAbilities().flying = true;
        game.player.teleportTo(level, 0.5, 65, 0.5, 0, 0);
        game.tick(1);
    }

    private StellarJukeboxBlockEntity box() {
        return (StellarJukeboxBlockEntity) level.getBlockEntity(BOX);
    }

    /** The jukebox music the client plays now, or null. */
    private SoundInstance music(String song) {
        // Matches on the path "music.<song>" only, so the sound's namespace is not checked.
        return game.client.getSoundManager().playing().stream()
            .filter(s -> s.getLocation().getPath().equals("music." + song)).findFirst().orElse(null);
    }

    private StellarJukeboxScreen open() {
        game.client.gameMode.useItemOn(game.client.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(BOX), Direction.WEST, BOX, false));
        return assertInstanceOf(StellarJukeboxScreen.class, game.client.screen);
    }

    /** Clicks the row of song i, as laid out by the screen (a 230-wide panel, rows of 20 from 26 down). */
    private void pick(StellarJukeboxScreen screen, int i) {
        // The panel is 26 for the header, 20 per song and 52 below, centred; e.g. with 6 songs on
        // a 300-high screen, top = (300 - 198) / 2 = 51 and song 5 is clicked at y = 51 + 26 + 100
        // + 5 = 182, 12 in from the panel's left edge.
        int top = (screen.height - (26 + StellarJukeboxBlockEntity.SONGS.size() * 20 + 52)) / 2;
        screen.mouseClicked((screen.width - 230) / 2 + 12, top + 26 + i * 20 + 5, 0);
        game.tick(2);
    }

    /**
     * Clicks one pixel inside child number button, assumed to be a Button, and requires the screen
     * to report the click as handled.
     */
    private void press(StellarJukeboxScreen screen, int button) {
        Button b = (Button) screen.children().get(button);
        assertTrue(screen.mouseClicked(b.getX() + 1, b.getY() + 1, 0));
        game.tick(1);
    }

    @Test
    void playsLoopsAndStopsThroughItsScreen() {
        StellarJukeboxScreen screen = open();
        pick(screen, 5);
        assertEquals("la_fin_te_fuit", box().song().id());
        // The player is 2 blocks from the box, close enough for near-full volume.
        assertTrue(music("la_fin_te_fuit").getVolume() > 0.9f, "full volume two blocks away");
        assertTrue(game.client.renderFrame().drawnText().contains(Component.translatable("screen.dratalio.jukebox.playing",
                Component.translatable(box().song().titleKey())).getString()));

        // Button 0 toggles repeat; after this first press loop is off.
        press(screen, 0);
        assertFalse(box().loop());
        // Ticking the song's own length is enough for playing to turn false when repeat is off.
        game.tick(box().song().ticks());
        assertFalse(box().playing(level.getGameTime()), "without repeat the song ends after one pass");
        // The client sound takes up to 25 more ticks to end after the server stops playing.
        game.tick(25);
        assertNull(music("la_fin_te_fuit"));

        // A second press on button 0 turns repeat back on before the next song is picked.
        press(screen, 0);
        pick(screen, 2);
        // Ten ticks past the song's length, repeat must still report playing.
        game.tick(StellarJukeboxBlockEntity.song("souvenir").ticks() + 10);
        assertTrue(box().playing(level.getGameTime()), "with repeat it plays on");
        assertNotNull(music("souvenir"));

        // Button 1 stops the box and clears its song.
        press(screen, 1);
        assertNull(box().song());
        game.tick(25);
        assertNull(music("souvenir"), "the music fades out once stopped");
        assertTrue(game.client.renderFrame().drawnText().contains(Component.translatable("screen.dratalio.jukebox.idle").getString()));
    }

    @Test
    void ignoresFarOrUnknownRequestsAndIsHeardOnlyNearby() {
        // An unknown song id leaves the box empty.
        PacketDistributor.sendToServer(new StellarJukeboxBlockEntity.ActionPayload(BOX, "play", "no_such_song"));
        assertNull(box().song());
        // At x 20.5 the player is 18 blocks from the box, beyond the range at which play requests
        // are accepted.
        game.player.teleportTo(level, 20.5, 65, 0.5, 0, 0);
        game.tick(1);
        PacketDistributor.sendToServer(new StellarJukeboxBlockEntity.ActionPayload(BOX, "play", "space"));
        assertNull(box().song(), "out of reach");

        game.player.teleportTo(level, 0.5, 65, 0.5, 0, 0);
        game.tick(1);
        PacketDistributor.sendToServer(new StellarJukeboxBlockEntity.ActionPayload(BOX, "play", "space"));
        game.tick(2);
        assertNotNull(music("space"));
        // At x 60.5 the player is 58 blocks from the box, past the 52-block cutoff.
        game.player.teleportTo(level, 60.5, 65, 0.5, 0, 0);
        game.tick(2);
        assertNull(music("space"), "cut off beyond 52 blocks");
        // At x 36.5 the player is 34 blocks away, in range but below 0.4 volume.
        game.player.teleportTo(level, 36.5, 65, 0.5, 0, 0);
        game.tick(3);
        assertTrue(music("space").getVolume() < 0.4f, "softer 34 blocks away");
    }
}
