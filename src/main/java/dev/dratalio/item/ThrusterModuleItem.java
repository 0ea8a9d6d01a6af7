/*
 * Handles the thruster card, which writes the fixed id thruster into the module list of worn
 * space-suit boots. It also provides equipped, a static check that tells other code whether the
 * worn boots carry that id. use follows the same steps as the hazard module card but on the feet
 * slot: it rejects a non-suit or an already present id. Otherwise, on the server, it appends the
 * id, stores the list, consumes one card and confirms.
 */
package dev.dratalio.item;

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

/** Carte-module "thruster".
 *  Clic droit : l'installe sur les bottes de combi portees et consomme la carte. */
public class ThrusterModuleItem extends Item {

    /**
     * Stored in the same SUIT_MODULES list as hazard modules, so a hazard module with this same
     * string would count as the thruster in every contains check here.
     */
    public static final String ID = "thruster";

    public ThrusterModuleItem(Properties props) {
        super(props);
    }

    /** Vrai si les bottes portees sont une combi avec le module thruster. */
    public static boolean equipped(Player player) {
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        return boots.getItem() instanceof SpaceSuitItem
                && SpaceSuitItem.modules(boots).contains(ID);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        if (!(boots.getItem() instanceof SpaceSuitItem)) {
            if (!level.isClientSide) {
                player.displayClientMessage(
                        Component.translatable("message.dratalio.module.no_boots"), true);
            }
            return InteractionResultHolder.fail(stack);
        }
        // Checks run on both sides so the client also returns fail, while only the server sends
        // the message.
        List<String> mods = SpaceSuitItem.modules(boots);
        if (mods.contains(ID)) {
            if (!level.isClientSide) {
                player.displayClientMessage(
                        Component.translatable("message.dratalio.module.already"), true);
            }
            return InteractionResultHolder.fail(stack);
        }
        if (!level.isClientSide) {
            // Appends to a copy, then stores an immutable copy directly on the stack in the feet
            // slot, so the change applies to the boots being worn.
            List<String> next = new ArrayList<>(mods);
            next.add(ID);
            boots.set(DratalioItems.SUIT_MODULES.get(), List.copyOf(next));
            // consume leaves the card in hand for players with infinite materials, such as in
            // creative mode.
            stack.consume(1, player);
            level.playSound(null, player.blockPosition(),
                    SoundEvents.ARMOR_EQUIP_NETHERITE.value(),
                    SoundSource.PLAYERS, 1f, 0.9f);
            player.displayClientMessage(
                    Component.translatable("message.dratalio.module.thruster_installed"), true);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("tooltip.dratalio.thruster_use")
                .withStyle(ChatFormatting.GRAY));
    }
}
