/*
 * Lets a module card install its hazard's module id into the module list stored on the worn
 * space-suit chestplate. use reads the chest slot and rejects a non-suit or an already installed
 * module with an action-bar message. Otherwise, on the server only, it writes the extended list
 * back to the SUIT_MODULES component and uses up one card. The hazard passed at construction
 * decides which module id the card adds.
 */
package dev.dratalio.item;

import dev.dratalio.gameplay.Hazard;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Carte-module de combi.
 *
 *  Clic droit : installe le module de son danger sur le plastron de combi
 *  porte, consomme la carte, avertit si pas de combi ou module deja present. */
public class SuitModuleItem extends Item {

    /**
     * Fixed per item instance; its module string is what ends up in the chestplate's list and what
     * the duplicate check compares against.
     */
    private final Hazard hazard;

    public SuitModuleItem(Hazard hazard, Properties props) {
        super(props);
        this.hazard = hazard;
    }

    public Hazard hazard() {
        return hazard;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        // Both checks run on both sides so the client also returns fail, while only the server
        // sends the message.
        if (!(chest.getItem() instanceof SpaceSuitItem)) {
            if (!level.isClientSide) {
                // pas de combi portee.
                player.displayClientMessage(
                        Component.translatable("message.dratalio.module.no_suit"), true);
            }
            return InteractionResultHolder.fail(stack);
        }
        List<String> installed = SpaceSuitItem.modules(chest);
        if (installed.contains(hazard.module)) {
            if (!level.isClientSide) {
                player.displayClientMessage(
                        Component.translatable("message.dratalio.module.already"), true);
            }
            return InteractionResultHolder.fail(stack);
        }
        if (!level.isClientSide) {
            // Builds a fresh list instead of changing the one read from the suit, then stores an
            // immutable copy, so the component never holds a list that can still change; a suit
            // with one module ends up with two, the new one last.
            List<String> mods = new ArrayList<>(installed);
            mods.add(hazard.module);
            chest.set(DratalioItems.SUIT_MODULES.get(), List.copyOf(mods));
            // consume leaves the card in hand for players with infinite materials, such as in
            // creative mode.
            stack.consume(1, player);
            level.playSound(null, player.blockPosition(),
                    SoundEvents.ARMOR_EQUIP_NETHERITE.value(),
                    SoundSource.PLAYERS, 1f, 1.2f);
            player.displayClientMessage(
                    Component.translatable("message.dratalio.module.installed", hazard.label()), true);
        }
        // Reached on both sides; the client gets success while the server performs the install, so
        // the effects are not doubled.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("tooltip.dratalio.module_use")
                .withStyle(ChatFormatting.GRAY));
    }
}
