// Stand-in for net.minecraft.world.level.material.FlowingFluid (Minecraft 1.21.1): a fluid with a source
// form and a flowing form (it does not spread here).
package net.minecraft.world.level.material;

public abstract class FlowingFluid extends Fluid {
    public abstract Fluid getFlowing();

    public abstract Fluid getSource();

    public FluidState getSource(boolean falling) {
        return new FluidState(getSource(), 8, falling);
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return new FluidState(getFlowing(), amount, falling);
    }

    /** The LiquidBlock LEVEL value that holds this state: 0 for a source, 8 - amount flowing, +8 falling. */
    protected static int getLegacyLevel(FluidState state) {
        return state.isSource() ? 0 : 8 - Math.min(state.getAmount(), 8) + (state.isFalling() ? 8 : 0);
    }
}
