// Stand-in for net.minecraft.world.item.crafting.SmeltingRecipe (Minecraft 1.21.1): a furnace recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class SmeltingRecipe extends AbstractCookingRecipe {
    /**
     * Minecraft's also takes group and category.
     */
    public SmeltingRecipe(Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        super(RecipeType.SMELTING, ingredient, result, experience, cookingTime);
    }
}
