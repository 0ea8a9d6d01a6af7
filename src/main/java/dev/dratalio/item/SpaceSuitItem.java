/*
 * Suit armor pieces carry a list of module ids in the SUIT_MODULES data component, read through
 * modules(). The tooltip shows them per slot: helmets show only the best ore-detector grade
 * (parsed by OreDetectorItem), boots show only a thruster, chestplates list every id, and leggings
 * show none.
 */
package dev.dratalio.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class SpaceSuitItem extends ArmorItem {

    public SpaceSuitItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(material, type, properties);
    }

    /** The ids of the modules installed in this suit piece. */
    public static List<String> modules(ItemStack stack) {
        // A stack without the component reads as an empty list rather than null.
        return stack.getOrDefault(DratalioItems.SUIT_MODULES.get(), List.of());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        if (getType() == Type.HELMET) {
            int detector = OreDetectorItem.installed(stack);
            if (detector > 0) {
                // The key is built from the grade, so grade 2 shows
                // "item.dratalio.ore_detector_2"; a helmet holding only a malformed detector entry
                // shows nothing.
                lines.add(Component.literal(" + ").append(Component.translatable("item.dratalio." + OreDetectorItem.PREFIX + detector))
                        .withStyle(ChatFormatting.AQUA));
            }
            return;
        }
        if (getType() == Type.BOOTS) {
            if (modules(stack).contains("thruster")) {
                lines.add(Component.literal(" + ").append(Component.translatable("item.dratalio.module_thruster"))
                        .withStyle(ChatFormatting.AQUA));
            }
            return;
        }
        // Leggings return here with no module lines.
        if (getType() != Type.CHESTPLATE) return;
        // Chestplates list every module id, each mapped to an "item.dratalio.module_" key.
        // Leggings show nothing.
        for (String m : modules(stack)) {
            lines.add(Component.literal(" + ").append(Component.translatable("item.dratalio.module_" + m))
                    .withStyle(ChatFormatting.AQUA));
        }
    }
}
