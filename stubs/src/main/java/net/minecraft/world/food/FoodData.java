// Stand-in for net.minecraft.world.food.FoodData (Minecraft 1.21.1): a player's food level,
// saturation and exhaustion (every 4 exhaustion costs a saturation point, then a food point).
package net.minecraft.world.food;

import net.minecraft.util.Mth;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

    public void eat(int nutrition, float saturation) {
        foodLevel = Mth.clamp(foodLevel + nutrition, 0, 20);
        saturationLevel = Mth.clamp(saturationLevel + saturation, 0.0F, foodLevel);
    }

    public void eat(FoodProperties food) {
        eat(food.nutrition(), food.saturation());
    }

    public void addExhaustion(float amount) {
        exhaustionLevel = Math.min(exhaustionLevel + amount, 40.0F);
        // Exhaustion is drained at once here. Minecraft does this in FoodData.tick, one step per
        // tick, and spares food on peaceful.
        while (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) {
                saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            } else {
                foodLevel = Math.max(foodLevel - 1, 0);
            }
        }
    }

    public boolean needsFood() {
        return foodLevel < 20;
    }
}
