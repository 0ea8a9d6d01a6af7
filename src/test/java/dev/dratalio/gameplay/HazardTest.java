/*
 * Checks planet hazards for a player hovering at 0, 100, 0. On arrival a chat warning lists each
 * hazard as protected or not, and unsuited players take damage or effects. The HUD names the
 * hazards of the current world. arrive teleports the player and sets flying, and the tests tick
 * and then read air, freezing, fire, effects, messages and drawn HUD text. The second test strips
 * effects and refills air before suiting up, then adds suit modules, so each check sees only what
 * the suit changes.
 */
package dev.dratalio.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.Dratalio;
import dev.dratalio.example.Example;
import dev.dratalio.item.DratalioItems;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** Planet hazards hurt the unsuited, the arrival warns, the HUD lists them. */
class HazardTest {

    private static ServerLevel level(Example game, String id) {
        return game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id(id)));
    }

    private static String text(String key) {
        return Component.translatable(key).getString();
    }

    private static void arrive(Example game, String id) {
        game.player.teleportTo(level(game, id), 0, 100, 0, 0, 0);
        game.player.getAbilities().flying = true;
    }

    @Test
    void arrivalWarnsAndTheVacuumChokesTheUnsuited() {
        Example game = new Example("Wanderer", false);
        game.client.disconnect(); // a rejoin ends the wake-up scene, which hides the HUD
        game.client.connect(game.player);
        ServerPlayer p = game.player;
        arrive(game, "cryos");
        List<Component> said = p.messages();
        // The warning reads the hazards label, a space, then each hazard's name followed by its
        // status text, joined with ", ". Cryos lists oxygen, then cold.
        assertEquals(text("message.dratalio.hazards") + " " + text("hazard.dratalio.oxygen") + text("message.dratalio.unprotected") + ", "
            + text("hazard.dratalio.cold") + text("message.dratalio.unprotected"), said.get(said.size() - 1).getString());

        game.tick(10);
        // Air starts at 300, so losing more than 10 over 10 ticks means breath drains faster than
        // one point a tick, net of recovery.
        assertTrue(p.getAirSupply() < 300 - 10, "breath runs out faster than it comes back");
        assertTrue(p.getTicksFrozen() > 0);
        List<String> hud = game.client.renderFrame().drawnText();
        assertTrue(hud.containsAll(List.of(text("hazard.dratalio.oxygen"), text("hazard.dratalio.cold"))), hud::toString);

        // After 320 more ticks the air is gone and the player must have taken damage.
        game.tick(320);
        assertTrue(p.getHealth() < p.getMaxHealth(), "out of air");

        // Terra has no oxygen hazard, so after one tick its name leaves the HUD.
        arrive(game, "terra");
        game.tick(1);
        assertFalse(game.client.renderFrame().drawnText().contains(text("hazard.dratalio.oxygen")));
    }

    @Test
    void eachHazardHasItsEffectUnlessTheSuitCarriesItsModule() {
        Example game = new Example("Explorer", false);
        ServerPlayer p = game.player;
        arrive(game, "ignis");
        game.tick(20);
        assertTrue(p.getRemainingFireTicks() > 0, "heat");
        arrive(game, "toxar");
        game.tick(20);
        assertNotNull(p.getEffect(MobEffects.POISON), "toxic");
        arrive(game, "gravos");
        game.tick(20);
        // Gravity applies slowness at amplifier 1, with mining fatigue alongside.
        assertEquals(1, p.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier(), "gravity");
        assertNotNull(p.getEffect(MobEffects.DIG_SLOWDOWN));

        p.getActiveEffectsMap().clear();
        p.setAirSupply(300);
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(DratalioItems.SPACE_SUIT_HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(DratalioItems.SPACE_SUIT_CHESTPLATE.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(DratalioItems.SPACE_SUIT_LEGGINGS.get()));
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(DratalioItems.SPACE_SUIT_BOOTS.get()));
        game.tick(20);
        assertEquals(300, p.getAirSupply(), "the suit alone holds air");
        assertNotNull(p.getEffect(MobEffects.MOVEMENT_SLOWDOWN), "but gravity needs the exo module");
        // The suit modules are stored as a list of ids on the chestplate. Slowness is removed by
        // hand so the next ticks show whether gravity applies it again.
        p.getItemBySlot(EquipmentSlot.CHEST).set(DratalioItems.SUIT_MODULES.get(), List.of("exo", "thermal"));
        p.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        game.tick(20);
        assertNull(p.getEffect(MobEffects.MOVEMENT_SLOWDOWN));

        p.clearFire();
        arrive(game, "ignis");
        // With the thermal module on, the Ignis warning marks heat as protected, and no fire
        // follows.
        String warning = p.messages().get(p.messages().size() - 1).getString();
        assertEquals(text("message.dratalio.hazards") + " " + text("hazard.dratalio.heat") + text("message.dratalio.protected"), warning);
        game.tick(20);
        assertEquals(0, p.getRemainingFireTicks());

        // Without the chestplate the player is unprotected again, so only creative mode keeps the
        // fire ticks at 0.
        p.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        p.setGameMode(GameType.CREATIVE);
        game.tick(20);
        assertEquals(0, p.getRemainingFireTicks(), "creative players are spared");
    }
}
