// Stand-in for net.minecraft.world.entity.animal.WaterAnimal (Minecraft 1.21.1): a creature of the
// water; its surface spawn rule wants water at the spot.
package net.minecraft.world.entity.animal;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public abstract class WaterAnimal extends PathfinderMob {
    protected WaterAnimal(EntityType<? extends WaterAnimal> type, Level level) {
        super(type, level);
    }

    public static boolean checkSurfaceWaterAnimalSpawnRules(EntityType<? extends WaterAnimal> type,
            LevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Skips vanilla's height band (sea level minus 13 up to sea level), and checks the spot
        // itself, not the block above.
        return level.getFluidState(pos.below()).is(FluidTags.WATER) && level.getFluidState(pos).is(FluidTags.WATER);
    }
}
