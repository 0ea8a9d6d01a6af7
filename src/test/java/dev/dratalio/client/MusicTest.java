/*
 * Checks which of the mod's music tracks, loops and ship sounds the client's sound manager starts,
 * stops and mutes as commands move the player between worlds, systems and the abyss, and whether
 * the game's own music keeps playing. Helpers read the sounds playing now or the count ever
 * started, both by full location. Tests change the mod music volume setting, which the teardown
 * puts back to its default.
 */
package dev.dratalio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.ClientConfig;
import dev.dratalio.Dratalio;
import dev.dratalio.abyss.AbyssScene;
import dev.dratalio.abyss.TrueAbyss;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.example.Example;
import dev.dratalio.flight.ShipFlight;
import dev.dratalio.jump.TerminalActionPayload;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod's music and ambience, started in the client's sound manager where the player is. */
class MusicTest {
    private Example game;

    @BeforeEach
    void start() {
        // Disconnects a client left from an earlier test before the new game is made, so sounds
        // and screens start fresh.
        Optional.ofNullable(Minecraft.getInstance()).ifPresent(Minecraft::disconnect);
        game = new Example("Listener", true);
        // Flight keeps the player where each command or teleport puts it.
        game.player.getAbilities().mayfly = true;
        game.player.getAbilities().flying = true;
    }

    @AfterEach
    void restore() {
        // Tests set the volume to 0.5 or 0.0; without this reset a later test would start at that
        // value.
        ClientConfig.MOD_MUSIC_VOLUME.set(ClientConfig.MOD_MUSIC_VOLUME.getDefault());
    }

    /**
     * Runs the command as the player, then ticks long enough for the client's sounds to react.
     */
    private void run(String command, int ticks) {
        game.server.getCommands().performPrefixedCommand(game.player.createCommandSourceStack(), command);
        game.tick(ticks);
    }

    /** The mod's sounds playing now, by path. */
    private List<SoundInstance> playing(String path) {
        // Matches the whole location in the mod's namespace, unlike a path-only match.
        return game.client.getSoundManager().playing().stream()
            .filter(s -> s.getLocation().equals(Dratalio.id(path))).toList();
    }

    /** The space themes playing now. */
    private List<SoundInstance> themes() {
        // Both space themes count, so a test can tell that one is playing without knowing which.
        return Stream.concat(playing("music.space").stream(), playing("music.souvenir").stream()).toList();
    }

    private long started(String path) {
        // Counts every start, including sounds already stopped, so a track played and stopped
        // still counts once.
        return game.client.getSoundManager().started().stream().filter(s -> s.getLocation().equals(Dratalio.id(path))).count();
    }

    /** Whether the client's own tick plays the game's music now. */
    private boolean vanillaMusicKept() {
        // The game's own track counts only while it is actually playing.
        return game.client.getSoundManager().playing().stream().anyMatch(s -> s.getLocation().equals(ResourceLocation.withDefaultNamespace("music.game")));
    }

    @Test
    void spaceMusicPlaysInSpaceAndOnThePlanetsButNotOnTerra() {
        game.tick(40);
        assertTrue(themes().isEmpty());
        assertTrue(vanillaMusicKept());

        // 100 ticks after moving to space the theme is expected at 0.35, with the game's own music
        // gone.
        run("/dratalio space terra", 100);
        SoundInstance theme = themes().get(0);
        assertEquals(0.35f, theme.getVolume(), 1e-4f);
        assertFalse(vanillaMusicKept());
        // The setting scales the theme already playing: 0.35 × 0.5 = 0.175 one tick later, without
        // a restart.
        ClientConfig.MOD_MUSIC_VOLUME.set(0.5);
        game.tick(1);
        assertEquals(0.175f, theme.getVolume(), 1e-4f);

        // Landing on cryos swaps to the souvenir theme as a new sound instance, not the one held
        // in theme.
        run("/dratalio land cryos", 2);
        assertEquals(List.of(Dratalio.id("music.souvenir")), themes().stream().map(SoundInstance::getLocation).toList());
        assertNotSame(theme, themes().get(0));

        run("/dratalio land terra", 70);
        assertTrue(themes().isEmpty());
        assertTrue(vanillaMusicKept());
    }

    /**
     * The voyage track plays once each time the player enters the abyssus system, and not at all
     * when mod music is muted.
     */
    @Test
    void theVoyageTrackPlaysOncePerBlackHoleVisit() {
        run("/dratalio system abyssus", 40);
        assertEquals(1, playing("music.voyage").size());
        assertTrue(playing("music.space").isEmpty());
        assertFalse(vanillaMusicKept());
        // Stopping the track by hand and waiting 40 ticks must not restart it within the same
        // visit: the start count stays 1.
        game.client.getSoundManager().stop(playing("music.voyage").get(0));
        game.tick(40);
        assertEquals(1, started("music.voyage"));
        run("/dratalio system helios", 70);
        assertTrue(playing("music.voyage").isEmpty());
        // Leaving for helios and coming back counts as a new visit, so a second start is expected.
        run("/dratalio system abyssus", 2);
        assertEquals(2, started("music.voyage"));

        // With mod music at 0.0 the return to abyssus starts nothing and the game's own music
        // plays instead.
        ClientConfig.MOD_MUSIC_VOLUME.set(0.0);
        run("/dratalio system helios", 70);
        run("/dratalio system abyssus", 40);
        assertEquals(2, started("music.voyage"));
        assertTrue(vanillaMusicKept());
    }

    @Test
    void theAbyssLoopGivesWayToTheSceneSong() {
        game.player.teleportTo(game.server.getLevel(TrueAbyss.LEVEL), 0, 100, 0, 0, 0);
        game.tick(70);
        SoundInstance loop = playing("music.une_note_de_fin").get(0);
        assertTrue(loop.isLooping());
        // The abyss loop is expected at volume 0.5, independent of the mod music setting left at
        // its default.
        assertEquals(0.5f, loop.getVolume(), 1e-4f);
        // The scene packet is sent straight to the client; the scene song is still silent 40 ticks
        // later and replaces the loop, once and not looping, by 90 ticks.
        PacketDistributor.sendToPlayer(game.player, new AbyssScene.ScenePayload(0));
        game.tick(40);
        assertTrue(playing("music.il_sait").isEmpty());
        game.tick(50);
        assertTrue(playing("music.une_note_de_fin").isEmpty());
        assertEquals(1, playing("music.il_sait").size());
        assertFalse(playing("music.il_sait").get(0).isLooping());
    }

    @Test
    void theEngineHumFollowsTheCruisingShip() {
        ServerLevel helios = game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id("space_helios")));
        // A 3x3 stone pad under a jump terminal, far from spawn, with the player standing next to
        // the terminal.
        BlockPos pos = new BlockPos(3000, 100, 3000);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                helios.setBlock(pos.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        helios.setBlock(pos, DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState(), 3);
        game.player.teleportTo(helios, pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
        game.tick(1);
        assertTrue(playing("ship.engine").isEmpty());
        // The "flight" action with no argument starts flight from this terminal.
        PacketDistributor.sendToServer(new TerminalActionPayload(pos, "flight", ""));
        game.tick(ShipFlight.ENGAGE_TICKS + 160);
        SoundInstance hum = playing("ship.engine").get(0);
        assertTrue(hum.isLooping());
        // Hum volume is 0.12 plus half the engine level, e.g. level 0.6 gives 0.42, within 0.005.
        assertEquals(0.12 + 0.5 * FlightClient.engineLevel(), hum.getVolume(), 0.005);

        // Leaving for terra ends the hum within 60 ticks.
        run("/dratalio space terra", 60);
        assertTrue(playing("ship.engine").isEmpty());
    }
}
