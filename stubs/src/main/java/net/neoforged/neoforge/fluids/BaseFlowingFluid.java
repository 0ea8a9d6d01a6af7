// Stand-in for net.neoforged.neoforge.fluids.BaseFlowingFluid (NeoForge 21.1): a fluid made of
// suppliers (its FluidType, source and flowing forms, liquid block, bucket), resolved when asked.
package net.neoforged.neoforge.fluids;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public abstract class BaseFlowingFluid extends FlowingFluid {
    /**
     * fluidType and bucket are stored but nothing here returns them; NeoForge overrides
     * getFluidType and getBucket to resolve them.
     */
    private final Supplier<? extends FluidType> fluidType;
    private final Supplier<? extends Fluid> source;
    private final Supplier<? extends Fluid> flowing;
    private final Supplier<? extends LiquidBlock> block;
    private final Supplier<? extends Item> bucket;

    protected BaseFlowingFluid(Properties properties) {
        this.fluidType = properties.fluidType;
        this.source = properties.still;
        this.flowing = properties.flowing;
        this.block = properties.block;
        this.bucket = properties.bucket;
    }

    @Override
    public Fluid getFlowing() {
        return flowing.get();
    }

    @Override
    public Fluid getSource() {
        return source.get();
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        return block != null ? block.get().defaultBlockState().setValue(LiquidBlock.LEVEL, getLegacyLevel(state))
                : Blocks.AIR.defaultBlockState();
    }

    public static class Flowing extends BaseFlowingFluid {
        public Flowing(Properties properties) {
            super(properties);
        }

        @Override
        public boolean isSource(FluidState state) {
            return false;
        }
    }

    public static class Source extends BaseFlowingFluid {
        public Source(Properties properties) {
            super(properties);
        }

        @Override
        public boolean isSource(FluidState state) {
            return true;
        }
    }

    /**
     * Only the type, the two forms, the block and the bucket can be set; NeoForge's Properties
     * also sets tick rate, slope find distance, level decrease per block and explosion resistance.
     */
    public static class Properties {
        private final Supplier<? extends FluidType> fluidType;
        private final Supplier<? extends Fluid> still;
        private final Supplier<? extends Fluid> flowing;
        private Supplier<? extends LiquidBlock> block;
        private Supplier<? extends Item> bucket;

        public Properties(Supplier<? extends FluidType> fluidType, Supplier<? extends Fluid> still, Supplier<? extends Fluid> flowing) {
            this.fluidType = fluidType;
            this.still = still;
            this.flowing = flowing;
        }

        public Properties block(Supplier<? extends LiquidBlock> block) {
            this.block = block;
            return this;
        }

        public Properties bucket(Supplier<? extends Item> bucket) {
            this.bucket = bucket;
            return this;
        }
    }
}
