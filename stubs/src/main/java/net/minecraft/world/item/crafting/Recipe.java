// Stand-in for net.minecraft.world.item.crafting.Recipe (Minecraft 1.21.1): a recipe's ingredients,
// result and type.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface Recipe<T extends RecipeInput> {
    NonNullList<Ingredient> getIngredients();

    ItemStack getResultItem(HolderLookup.Provider registries);

    RecipeType<?> getType();
}
