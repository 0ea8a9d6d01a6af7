// Stand-in for net.minecraft.client.color.block.BlockColors (Minecraft 1.21.1): block tints by tint index; no block
// tint is registered in the stand-in, so every block reads as untinted (-1).
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
        return -1;
    }
}
