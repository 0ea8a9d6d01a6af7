/*
 * A block with one boolean state property: its registered default state sets it true, and
 * placement through a BlockPlaceContext always sets it false, which separates placed blocks from
 * default-state ones.
 */
package dev.dratalio.block;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Asteroid material. Generated blocks carry {@code natural=true}; blocks placed
 * by a player carry {@code natural=false}.
 */
public class AsteroidMaterialBlock extends Block {
    public static final BooleanProperty NATURAL = BooleanProperty.create("natural");

    public AsteroidMaterialBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // This works only because the superclass constructor has already called
        // createBlockStateDefinition, which adds NATURAL; without that, setValue would throw.
        registerDefaultState(defaultBlockState().setValue(NATURAL, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NATURAL);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(NATURAL, false);
    }
}
