/*
 * Checks the codex on an example game that starts with the wake-up scene switched off, turned back
 * on after each test. The player is moved onto planets and near an obelisk and given items. After
 * ticks, the server's discovery records show up in CodexClient's facts and in toasts on the
 * client. A second test opens the codex screen from its key mapping and from using the book.
 */
package dev.dratalio.codex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.ClientConfig;
import dev.dratalio.Dratalio;
import dev.dratalio.client.CodexClient;
import dev.dratalio.client.CodexScreen;
import dev.dratalio.example.Example;
import dev.dratalio.item.DratalioItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Discoveries are recorded on the server, synced to the client and toasted; the codex screen opens on its key. */
class CodexTest {
    private Example game;

    /** Without the wake-up scene, whose run would hold the toasts back. */
    @BeforeEach
    void start() {
        ClientConfig.WAKE_UP.set(false);
        game = new Example("Scholar", true);
        // Renders one frame before the tests start, so the tests' own frames follow an initial
        // one.
        game.client.renderFrame();
    }

    @AfterEach
    void end() {
        ClientConfig.WAKE_UP.set(true);
    }

    private void stand(String dim, int x, int z) {
        // Places stone at y=64 and teleports the player onto it at the block's centre, so the
        // player stands on ground rather than falling. It then ticks once so the arrival is
        // processed.
        ServerLevel level = game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id(dim)));
        level.setBlock(new BlockPos(x, 64, z), Blocks.STONE.defaultBlockState(), 3);
        game.player.teleportTo(level, x + 0.5, 65, z + 0.5, 0, 0);
        game.tick(1);
    }

    @Test
    void discoveriesAreRecordedSyncedAndToasted() {
        assertTrue(game.player.getInventory().contains(new ItemStack(DratalioItems.CODEX.get())), "the codex on first join");
        assertTrue(game.client.getToasts().toasts().isEmpty(), "the login snapshot raises no toast");

        stand("terra", 0, 0);
        // Standing on terra records both the planet and its system.
        assertTrue(CodexClient.facts().containsAll(List.of("planet:terra", "system:helios")));
        List<String> drawn = game.client.renderFrame().drawnText();
        assertTrue(drawn.contains("Terra"), drawn::toString);

        stand("terra", 240, -200);
        game.tick(20);
        assertTrue(CodexClient.facts().contains("obelisk:terra"), "within 64 blocks of the obelisk");

        // Clears the earlier toasts so the count below reflects only the items added next.
        game.client.getToasts().toasts().clear();
        for (String id : List.of("module_thermal", "module_exo", "module_filter", "module_thruster", "ore_detector_1")) {
            game.player.getInventory().add(new ItemStack(BuiltInRegistries.ITEM.get(Dratalio.id(id))));
        }
        game.tick(20);
        assertTrue(CodexClient.facts().contains("item:dratalio:module_exo"));
        assertEquals(3, game.client.getToasts().toasts().size(), "two named, the rest gathered");
        // Toasts draw last; the third is the "more" toast, counting the eight other entries.
        List<String> drawnLast = game.client.renderFrame().drawnText();
        assertEquals(Component.translatable("codex.dratalio.toast.more", 8).getString(), drawnLast.get(drawnLast.size() - 1));

        // Respawn builds a new player object, so the check reads the codex data from the returned
        // player, not the old one.
        ServerPlayer reborn = game.server.getPlayerList().respawn(game.player, false);
        assertTrue(CodexTracker.data(reborn).facts().contains("obelisk:terra"), "kept through death");
    }

    @Test
    void codexOpensOnItsKeyAndFromTheBook() {
        game.tick(1);
        // The key is held down across one client tick so the key handling sees the press, then
        // released.
        CodexClient.OPEN_KEY.setDown(true);
        game.tick(1);
        CodexClient.OPEN_KEY.setDown(false);
        assertInstanceOf(CodexScreen.class, game.client.screen);
        assertTrue(game.client.renderFrame().drawnText().size() > 0);

        game.client.setScreen(null);
        assertNull(game.client.screen);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DratalioItems.CODEX.get()));
        // Ticks once so the codex held in the main hand is known to the client before it uses the
        // item.
        game.tick(1);
        game.client.gameMode.useItem(game.client.player, InteractionHand.MAIN_HAND);
        assertInstanceOf(CodexScreen.class, game.client.screen);
    }
}
