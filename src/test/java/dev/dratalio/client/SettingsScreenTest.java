/*
 * Drives the mod's settings screen through a simulated client, the way a player would reach it
 * from the pause menu. Each test disconnects any client left running and starts a fresh example
 * game. It then finds buttons and sliders by their translation key, clicks them at a chosen point
 * along their width, and checks the config values they set. After each test, every config value in
 * the touched list is put back to its default so later tests start clean.
 */
package dev.dratalio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.ClientConfig;
import dev.dratalio.Config;
import dev.dratalio.example.Example;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Dratalio settings screen, opened from the pause menu, sets the client and server settings. */
class SettingsScreenTest {
    private Example game;
    /**
     * Lists every config value the clicks below can change, so the after-each step can reset each
     * one to its default.
     */
    private final List<ModConfigSpec.ConfigValue<?>> touched = List.of(ClientConfig.LIGHTING, ClientConfig.UI_STYLE,
        ClientConfig.MOD_MUSIC_VOLUME, ClientConfig.SHADER_COMPAT, ClientConfig.ASTRE_VISUALS, Config.SHIP_EXTRA_SIZE,
        Config.SHUTTLE_EXTRA_SIZE, Config.STATION_MAX_BLOCKS);

    @BeforeEach
    void start() {
        // Minecraft.getInstance can be null before the first game exists, hence the Optional; a
        // client left from an earlier test is disconnected before a new one is made.
        Optional.ofNullable(Minecraft.getInstance()).ifPresent(Minecraft::disconnect);
        game = new Example("Tuner", true);
    }

    @AfterEach
    void restore() {
        touched.forEach(SettingsScreenTest::reset);
    }

    /**
     * The type parameter captures the wildcard once, so set accepts the value from getDefault;
     * calling both on a ConfigValue<?> directly would not compile.
     */
    private static <T> void reset(ModConfigSpec.ConfigValue<T> value) {
        value.set(value.getDefault());
    }

    /** Clicks the widget labelled with this key at this fraction of its width. */
    private void click(String key, double at) {
        // Each child of the screen is cast to AbstractWidget and matched on the translation key of
        // its label; when no widget has the key, the test fails with the key as its message.
        AbstractWidget w = game.client.screen.children().stream().map(AbstractWidget.class::cast)
            .filter(c -> c.getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals(key))
            .findFirst().orElseThrow(() -> new AssertionError(key));
        // The x position keeps 4 pixels clear of each edge, so at 0 lands 4 pixels in and at 1
        // lands 4 pixels short of the right edge; for a width of 150 and at 0.25 this gives x + 4
        // + 35.5. It clicks one pixel below the top with button 0, the left button.
        game.client.screen.mouseClicked(w.getX() + 4 + at * (w.getWidth() - 8), w.getY() + 1, 0);
    }

    @Test
    void thePauseMenuOpensTheSettingsWhichSetTheConfig() {
        // A pause screen built with false shows no menu widgets, so the mod's settings button must
        // not appear there.
        game.client.setScreen(new PauseScreen(false));
        assertTrue(game.client.screen.children().isEmpty());
        PauseScreen pause = new PauseScreen(true);
        game.client.setScreen(pause);
        click("menu.dratalio.settings", 0.5);
        assertInstanceOf(DratalioSettingsScreen.class, game.client.screen);

        click("menu.dratalio.lighting", 0.5);
        click("menu.dratalio.ui", 0.5);
        // Clicking a quarter of the way along the music slider yields a volume of exactly 0.25, as
        // asserted below.
        click("menu.dratalio.music", 0.25);
        click("menu.dratalio.shaders", 0.5);
        click("menu.dratalio.ship_size", 0.5);
        // Clicking at the far right of the shuttle slider yields 20, and the middle of the ship
        // slider yields 25.
        click("menu.dratalio.shuttle_size", 1.0);
        click("menu.dratalio.station_size", 0.5);
        click("menu.dratalio.astre", 0.5);
        assertEquals(ClientConfig.Lighting.REALISTIC, ClientConfig.LIGHTING.get());
        assertEquals(ClientConfig.UiStyle.CLASSIC, ClientConfig.UI_STYLE.get());
        assertEquals(0.25, ClientConfig.MOD_MUSIC_VOLUME.get());
        assertTrue(ClientConfig.SHADER_COMPAT.get());
        assertEquals(25, Config.SHIP_EXTRA_SIZE.get());
        assertEquals(20, Config.SHUTTLE_EXTRA_SIZE.get());
        assertEquals(255000, Config.STATION_MAX_BLOCKS.get());
        assertEquals(false, ClientConfig.ASTRE_VISUALS.get());

        // Done must return to the same pause screen instance that opened the settings, not to a
        // new one.
        click("gui.done", 0.5);
        assertSame(pause, game.client.screen);
    }
}
