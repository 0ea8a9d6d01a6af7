// Stand-in for net.minecraft.client.color.item.ItemColor (Minecraft 1.21.1): an item's tint per tint index (-1 = none).
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    int getColor(ItemStack stack, int tintIndex);
}
