// Stand-in for net.minecraft.client.color.item.ItemColors (Minecraft 1.21.1): the registered item tints.
package net.minecraft.client.color.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class ItemColors {
    private final Map<Item, ItemColor> colors = new HashMap<>();

    public void register(ItemColor color, ItemLike... items) {
        // Registered tints are stored only; nothing here reads them back.
        for (ItemLike item : items) colors.put(item.asItem(), color);
    }
}
