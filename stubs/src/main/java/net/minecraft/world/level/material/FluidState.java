// Stand-in for net.minecraft.world.level.material.FluidState (Minecraft 1.21.1): a fluid type with its
// amount (8 = full) and whether it falls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid type, int amount, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
    }

    /**
     * Returns the stored amount, so the empty fluid's default state reports 8 here, where the game
     * gives 0 for empty.
     */
    public int getAmount() {
        return amount;
    }

    public boolean isFalling() {
        return falling;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return type.isSource(this);
    }

    public boolean is(TagKey<Fluid> tag) {
        return BuiltInRegistries.FLUID.wrapAsHolder(type).is(tag);
    }

    public BlockState createLegacyBlock() {
        return type.createLegacyBlock(this);
    }
}
