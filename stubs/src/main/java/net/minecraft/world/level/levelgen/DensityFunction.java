// Stand-in for net.minecraft.world.level.levelgen.DensityFunction (Minecraft 1.21.1): a value computed at a
// block position, with its bounds and the codec of its type.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.KeyDispatchDataCodec;

/**
 * Lacks the game's fillArray and mapAll methods.
 */
public interface DensityFunction {
    double compute(FunctionContext context);

    double minValue();

    double maxValue();

    KeyDispatchDataCodec<? extends DensityFunction> codec();

    /** A function of the position alone. */
    interface SimpleFunction extends DensityFunction {
    }

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }
}
