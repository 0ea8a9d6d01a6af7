/*
 * Tests the transmuter, which, when used from the main hand, turns the core in the off hand into
 * its next form and pays plates from the inventory, and which opens its screen when the off hand
 * is empty. transmute equips both hands, uses the transmuter on the server and returns the first
 * new message or null; item looks items up by path under the mod's namespace. The tests cover a
 * successful step with its plate cost and cooldown, refusals by tier and by missing plates, a core
 * taken from a stack, and the screen's tier labels.
 */
package dev.dratalio.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.Dratalio;
import dev.dratalio.client.TransmuterScreen;
import dev.dratalio.example.Example;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The transmuter evolves the core held in the other hand against plates, or opens its screen. */
class TransmuterTest {
    private Example game;

    @BeforeEach
    void start() {
        game = new Example("Alchemist", true);
    }

    private static Item item(String path) {
        return BuiltInRegistries.ITEM.get(Dratalio.id(path));
    }

    /** Holds the transmuter and the core, uses the transmuter; returns the first message it gave. */
    private Component transmute(String transmuter, ItemStack core) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item(transmuter)));
        game.player.setItemInHand(InteractionHand.OFF_HAND, core);
        // The message count before the use marks where this use's messages begin.
        int mark = game.player.messages().size();
        game.player.gameMode.useItem(game.player, game.player.serverLevel(), game.player.getMainHandItem(),
                InteractionHand.MAIN_HAND);
        return game.player.messages().size() > mark ? game.player.messages().get(mark) : null;
    }

    @Test
    void evolvesTheCoreAgainstPlatesWithinItsTier() {
        // Two grade 2 feramium plates in hotbar slot 8 pay for the first step.
        game.player.getInventory().setItem(8, new ItemStack(item("feramium_plate_2"), 2));
        ItemStack proton = new ItemStack(item("proton_charged_core"));
        assertEquals(Component.translatable("message.dratalio.transmuter.done", proton.getHoverName()),
            transmute("transmuter_1", new ItemStack(item("core"))));
        // The plain core became the proton charged core, one plate was taken (2 to 1), and the
        // transmuter went on cooldown.
        assertTrue(game.player.getOffhandItem().is(proton.getItem()));
        assertEquals(1, game.player.getInventory().getItem(8).getCount());
        assertTrue(game.player.getCooldowns().isOnCooldown(item("transmuter_1")));
        game.tick(41);

        // The proton core needs a tier 2 transmuter; tier 2 then asks for one grade 2 orichalcum
        // plate, which the player lacks, so the core stays as it was.
        assertEquals(Component.translatable("message.dratalio.transmuter.tier", 2), transmute("transmuter_1", proton));
        assertEquals(Component.translatable("message.dratalio.transmuter.cost", 1,
                new ItemStack(item("orichalcum_plate_2")).getHoverName()), transmute("transmuter_2", proton));
        assertTrue(game.player.getOffhandItem().is(proton.getItem()));
    }

    @Test
    void aCoreTakenFromAStackGoesToTheInventoryAndTheMessageNamesIt() {
        // Creative mode, with no plates in the inventory.
        game.player.setGameMode(GameType.CREATIVE);
        ItemStack limit = new ItemStack(item("limit_mass_core"), 2);
        assertEquals(Component.translatable("message.dratalio.transmuter.done", new ItemStack(Items.NETHER_STAR).getHoverName()),
            transmute("transmuter_3", limit));
        // From a stack of two limit mass cores, one is transmuted and one stays in the off hand;
        // the nether star goes to the inventory, and the message names it rather than the core.
        assertEquals(1, game.player.getOffhandItem().getCount());
        assertTrue(game.player.getInventory().contains(new ItemStack(Items.NETHER_STAR)));
    }

    @Test
    void withoutACoreItOpensItsScreen() {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item("transmuter_2")));
        game.player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        // The tick lets the held items reach the client before the client-side use.
        game.tick(1);
        game.client.gameMode.useItem(game.client.player, InteractionHand.MAIN_HAND);
        assertInstanceOf(TransmuterScreen.class, game.client.screen);
        List<String> drawn = game.client.renderFrame().drawnText();
        List<String> tiers = TransmuterItem.STEPS.stream()
                .map(s -> Component.translatable("screen.dratalio.transmuter.tier", s.tier()).getString()).toList();
        // Filtering the drawn text down to the tier labels and comparing lists checks that each
        // label from STEPS is drawn once, in STEPS order.
        assertEquals(tiers, drawn.stream().filter(tiers::contains).toList());
        assertTrue(drawn.contains(Component.translatable("screen.dratalio.transmuter.hint").getString()), drawn::toString);
    }
}
