// Stand-in for net.minecraft.world.item.crafting.Ingredient (Minecraft 1.21.1): what a recipe slot
// accepts: some items, or the items of an item tag (read when asked, so tags loaded later count).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), List.of());

    private final List<Item> items;
    private final List<TagKey<Item>> tags;

    private Ingredient(List<Item> items, List<TagKey<Item>> tags) {
        this.items = items;
        this.tags = tags;
    }

    public static Ingredient of(ItemLike... items) {
        List<Item> list = new ArrayList<>();
        for (ItemLike i : items) {
            list.add(i.asItem());
        }
        return new Ingredient(List.copyOf(list), List.of());
    }

    /** Items and tags together (a recipe file's list form). */
    static Ingredient of(List<Item> items, List<TagKey<Item>> tags) {
        return new Ingredient(List.copyOf(items), List.copyOf(tags));
    }

    /**
     * The real class builds this array once and caches it; here each call rereads the tags and
     * makes new stacks.
     */
    public ItemStack[] getItems() {
        List<ItemStack> out = new ArrayList<>();
        for (Item i : items) {
            out.add(new ItemStack(i));
        }
        for (TagKey<Item> tag : tags) {
            for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
                out.add(new ItemStack(h.value()));
            }
        }
        return out.toArray(new ItemStack[0]);
    }

    @Override
    public boolean test(ItemStack stack) {
        // A null stack matches an empty ingredient here; the real test returns false for null.
        if (stack == null || stack.isEmpty()) {
            return isEmpty();
        }
        if (items.contains(stack.getItem())) {
            return true;
        }
        for (TagKey<Item> tag : tags) {
            if (stack.is(tag)) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return items.isEmpty() && tags.isEmpty();
    }
}
