// Stand-in for net.minecraft.world.item.crafting.RecipeInput (Minecraft 1.21.1): what a recipe is
// matched against (not matched here: the mod only reads recipes).
package net.minecraft.world.item.crafting;

public interface RecipeInput {
}
