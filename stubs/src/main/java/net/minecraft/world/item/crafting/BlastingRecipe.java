// Stand-in for net.minecraft.world.item.crafting.BlastingRecipe (Minecraft 1.21.1): a blast furnace
// recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class BlastingRecipe extends AbstractCookingRecipe {
    /**
     * The real constructor also takes a group and category.
     */
    public BlastingRecipe(Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        super(RecipeType.BLASTING, ingredient, result, experience, cookingTime);
    }
}
