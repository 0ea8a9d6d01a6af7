// Stand-in for net.minecraft.world.level.material.Fluids (Minecraft 1.21.1): the vanilla fluids the mod
// names (empty and water), registered under their vanilla ids.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid() {
        @Override
        public boolean isSource(FluidState state) {
            return false;
        }

        @Override
        protected BlockState createLegacyBlock(FluidState state) {
            return Blocks.AIR.defaultBlockState();
        }
    });
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new Water(false));
    public static final FlowingFluid WATER = register("water", new Water(true));

    private Fluids() {}

    private static <F extends Fluid> F register(String id, F fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(id), fluid);
    }

    private static final class Water extends FlowingFluid {
        private final boolean source;

        Water(boolean source) {
            this.source = source;
        }

        @Override
        public Fluid getFlowing() {
            return FLOWING_WATER;
        }

        @Override
        public Fluid getSource() {
            return WATER;
        }

        @Override
        public boolean isSource(FluidState state) {
            return source;
        }

        @Override
        protected BlockState createLegacyBlock(FluidState state) {
            return Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, getLegacyLevel(state));
        }
    }
}
