// Stand-in for net.minecraft.world.Containers (Minecraft 1.21.1): drops stacks into a level as item
// entities, split in random small stacks as vanilla does.
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {
    }

    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        double size = 0.25;
        double range = 1.0 - size;
        double px = Math.floor(x) + level.random.nextDouble() * range + size / 2;
        double py = Math.floor(y) + level.random.nextDouble() * range;
        double pz = Math.floor(z) + level.random.nextDouble() * range + size / 2;
        while (!stack.isEmpty()) {
            ItemEntity item = new ItemEntity(level, px, py, pz, stack.split(level.random.nextInt(21) + 10));
            item.setDeltaMovement(level.random.nextGaussian() * 0.05, level.random.nextGaussian() * 0.05 + 0.2,
                    level.random.nextGaussian() * 0.05);
            level.addFreshEntity(item);
        }
    }
}
