// Stand-in for net.minecraft.client.renderer.ItemBlockRenderTypes (Minecraft 1.21.1): the chunk render type of a block.
// The stand-in loads no block models (where non-solid layers are declared), so every block is solid.
package net.minecraft.client.renderer;

import net.minecraft.world.level.block.state.BlockState;

public class ItemBlockRenderTypes {
    public static RenderType getChunkRenderType(BlockState state) {
        return RenderType.solid();
    }
}
