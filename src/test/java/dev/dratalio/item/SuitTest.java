/*
 * Checks that ore detectors, hazard modules and the thruster are installed by using them from the
 * main hand while the matching space suit piece is worn, and that a worn detector marks ores on
 * the HUD. use calls the server game mode directly and returns only the first message that use
 * produced, or null. name and tooltip turn item names and hover lines into plain strings, so
 * expected values are built from them. Module lists are read back with SpaceSuitItem.modules, and
 * HUD output through the drawnText and drawnColors of a rendered frame.
 */
package dev.dratalio.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.ClientConfig;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.example.Example;
import dev.dratalio.gameplay.Hazard;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Ore detectors, hazard modules and the thruster go into the worn suit pieces; their tooltips. */
class SuitTest {
    private Example game;

    @BeforeEach
    void start() {
        game = new Example("Suited", true);
    }

    /** Uses one of that item from the main hand; returns what the player was told and what is left in hand. */
    private Component use(ItemLike item) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        // Remembering the count before the use skips messages that were already received.
        int mark = game.player.messages().size();
        // The server game mode is called directly, so, unlike a client-side use, no tick is needed
        // first.
        game.player.gameMode.useItem(game.player, game.player.serverLevel(), game.player.getMainHandItem(),
                InteractionHand.MAIN_HAND);
        return game.player.messages().size() > mark ? game.player.messages().get(mark) : null;
    }

    private static String name(ItemLike item) {
        return new ItemStack(item).getHoverName().getString();
    }

    private List<String> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        // An empty tooltip context and the normal flag, not the advanced one, so only the item's
        // own lines come back.
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void modulesGoIntoTheWornPiecesAndShowInTheirTooltips() {
        ItemStack helmet = new ItemStack(DratalioItems.SPACE_SUIT_HELMET.get());
        ItemStack chest = new ItemStack(DratalioItems.SPACE_SUIT_CHESTPLATE.get());
        ItemStack boots = new ItemStack(DratalioItems.SPACE_SUIT_BOOTS.get());
        game.player.setItemSlot(EquipmentSlot.HEAD, helmet);
        game.player.setItemSlot(EquipmentSlot.CHEST, chest);
        game.player.setItemSlot(EquipmentSlot.FEET, boots);

        // Grade 2 installs into the helmet with 20 in its message, and the card is consumed.
        assertEquals(Component.translatable("message.dratalio.detector.installed", 20), use(DratalioItems.ORE_DETECTOR_2));
        assertTrue(game.player.getMainHandItem().isEmpty());
        // A lower grade than the one installed is refused and stays in hand.
        assertEquals(Component.translatable("message.dratalio.detector.already"), use(DratalioItems.ORE_DETECTOR_1));
        assertEquals(1, game.player.getMainHandItem().getCount());
        use(DratalioItems.ORE_DETECTOR_3);
        // Grade 3 after grade 2 replaces it, leaving one entry, and installed reports grade 3.
        assertEquals(List.of("ore_detector_3"), SpaceSuitItem.modules(helmet));
        assertEquals(3, OreDetectorItem.installed(game.player));

        // Hazard modules go into the chestplate; the message names the hazard's label, and a
        // duplicate is refused.
        assertEquals(Component.translatable("message.dratalio.module.installed", Hazard.COLD.label()),
            use(DratalioItems.MODULE_ISOTHERM));
        use(DratalioItems.MODULE_FILTER);
        assertEquals(Component.translatable("message.dratalio.module.already"), use(DratalioItems.MODULE_ISOTHERM));
        // Modules keep the order in which they were installed.
        assertEquals(List.of("isotherm", "filter"), SpaceSuitItem.modules(chest));

        assertFalse(ThrusterModuleItem.equipped(game.player));
        // The thruster goes into the boots and turns equipped true; a second one is refused.
        assertEquals(Component.translatable("message.dratalio.module.thruster_installed"), use(DratalioItems.MODULE_THRUSTER));
        assertTrue(ThrusterModuleItem.equipped(game.player));
        assertEquals(Component.translatable("message.dratalio.module.already"), use(DratalioItems.MODULE_THRUSTER));

        // Each installed module becomes a tooltip line of " + " and its item name, in list order.
        assertEquals(List.of(" + " + name(DratalioItems.ORE_DETECTOR_3)), tooltip(helmet));
        assertEquals(List.of(" + " + name(DratalioItems.MODULE_ISOTHERM), " + " + name(DratalioItems.MODULE_FILTER)), tooltip(chest));
        assertEquals(List.of(" + " + name(DratalioItems.MODULE_THRUSTER)), tooltip(boots));

        IClientItemExtensions client = IClientItemExtensions.of(helmet);
        // The helmet supplies an armour model for the head slot and none for a hand slot.
        assertNotNull(client.getHumanoidArmorModel(game.client.player, helmet, EquipmentSlot.HEAD, null));
        assertNull(client.getHumanoidArmorModel(game.client.player, helmet, EquipmentSlot.MAINHAND, null));
    }

    @Test
    void cardsAreRefusedWithoutTheRightPieceWorn() {
        // Boots are worn in the head slot, so every card meets the wrong piece; the thruster is
        // refused as no_boots although boots are worn, because the checks go by slot as well as
        // item.
        game.player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(DratalioItems.SPACE_SUIT_BOOTS.get()));
        assertEquals(Component.translatable("message.dratalio.detector.no_helmet"), use(DratalioItems.ORE_DETECTOR_1));
        assertEquals(Component.translatable("message.dratalio.module.no_suit"), use(DratalioItems.MODULE_THERMAL));
        assertEquals(Component.translatable("message.dratalio.module.no_boots"), use(DratalioItems.MODULE_THRUSTER));
        // Refused cards stay in hand.
        assertEquals(1, game.player.getMainHandItem().getCount());
        assertEquals(List.of(), SpaceSuitItem.modules(game.player.getItemBySlot(EquipmentSlot.HEAD)));
    }

    /** The HUD's distance labels, each with its colour. */
    private List<String> oreMarkers() {
        GuiGraphics hud = game.client.renderFrame();
        List<String> out = new ArrayList<>();
        // drawnText and drawnColors are parallel lists, so index i gives the colour of label i.
        for (int i = 0; i < hud.drawnText().size(); i++) {
            String text = hud.drawnText().get(i);
            if (text.endsWith(" m")) out.add(text + " " + Integer.toHexString(hud.drawnColors().get(i)));
        }
        return out;
    }

    @Test
    void aWornDetectorMarksTheOresOfItsGradeInRange() {
        ClientConfig.WAKE_UP.set(false); // the join's wake-up scene would hide the HUD
        try {
            ServerLevel level = game.server.overworld();
            // A stone block to stand on at y 100.
            level.setBlock(new BlockPos(0, 99, 0), Blocks.STONE.defaultBlockState(), 3);
            Block[] ores = { DratalioBlocks.FERAMIUM_ORE.get(), DratalioBlocks.FRIMASE_ORE.get(),
                DratalioBlocks.ORICHALCUM_ORE.get(), DratalioBlocks.BRASILLE_ORE.get() };
            int[] z = { 4, 7, 5, 12 }; // in front of the eyes; grade 1 reaches 10 blocks
            for (int i = 0; i < ores.length; i++) {
                // The ores stand one block up, at y 101, at the z offsets listed.
                level.setBlock(new BlockPos(0, 101, z[i]), ores[i].defaultBlockState(), 3);
            }
            // Yaw 0 faces south, along +z, toward the ores.
            game.player.teleportTo(level, 0.5, 100, 0.5, 0, 0);
            game.player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(DratalioItems.SPACE_SUIT_HELMET.get()));
            use(DratalioItems.ORE_DETECTOR_1);
            game.tick(1);
            // From z 0.5 to the ore centres the distances are 4, 7, 5 and 12 m; brasille at 12 is
            // beyond grade 1's reach and orichalcum at 5 is not marked, which leaves feramium and
            // frimase in placement order.
            assertEquals(List.of("4 m ffc5cad3", "7 m ff8dc0e2"), oreMarkers());

            // Taking the helmet off clears the markers by the next tick.
            game.player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            game.tick(1);
            assertEquals(List.of(), oreMarkers());
        } finally {
            // Restored in finally, so a failing assertion does not leave the setting off for later
            // tests.
            ClientConfig.WAKE_UP.set(true);
        }
    }
}
