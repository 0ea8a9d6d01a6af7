// Stand-in for net.neoforged.neoforge.fluids.FluidStack (NeoForge 21.1): an amount of a fluid.
package net.neoforged.neoforge.fluids;

import net.minecraft.world.level.material.Fluid;

/**
 * No accessors here, unlike NeoForge.
 */
public final class FluidStack {
    private final Fluid fluid;
    private final int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }
}
