// Stand-in for net.minecraft.world.level.material.Fluid (Minecraft 1.21.1): a fluid type; its states
// say whether they are a source and which block stands for them.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    private final FluidState defaultState = new FluidState(this, 8, false);

    public final FluidState defaultFluidState() {
        return defaultState;
    }

    public abstract boolean isSource(FluidState state);

    /** The block that holds this fluid state in the world. */
    protected abstract BlockState createLegacyBlock(FluidState state);
}
