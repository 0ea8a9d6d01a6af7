// Stand-in for net.minecraft.world.level.chunk.ChunkAccess (Minecraft 1.21.1): a chunk of a level. Chunks
// are always loaded here and the level keeps the blocks, so a chunk is only its position.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class ChunkAccess {
    private final ChunkPos pos;

    public ChunkAccess(ChunkPos pos) {
        this.pos = pos;
    }
}
