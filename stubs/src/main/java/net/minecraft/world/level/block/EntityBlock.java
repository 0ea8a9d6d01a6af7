// Stand-in for net.minecraft.world.level.block.EntityBlock (Minecraft 1.21.1): a block that carries a
// block entity; the level creates it when the block is set.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface EntityBlock {
    BlockEntity newBlockEntity(BlockPos pos, BlockState state);
}
