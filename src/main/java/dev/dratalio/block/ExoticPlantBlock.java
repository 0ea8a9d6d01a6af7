package dev.dratalio.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The alien plants (velune sprouts, glowshroom, quasi cluster, ember bloom, rime blossom, sporecap).
 * No collision, instant breaking, the random XZ offset and the piston behaviour all come from the
 * properties given at registration. A plant stands only on sturdy ground and breaks when it goes.
 */
public class ExoticPlantBlock extends Block {

    /** A plant's small outline. */
    private static final VoxelShape SHAPE = box(2, 0, 2, 14, 13, 14);

    public ExoticPlantBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // 12 × 13 × 12 pixels of the 16-pixel block, centred on X and Z.
        return SHAPE;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Only the top face of the block below counts; any other neighbour is irrelevant.
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
                                     BlockPos pos, BlockPos neighborPos) {
        // Only a change below can take away support, so other directions skip the check; air
        // replaces the plant.
        return direction == Direction.DOWN && !state.canSurvive(level, pos) ? Blocks.AIR.defaultBlockState() : state;
    }
}
