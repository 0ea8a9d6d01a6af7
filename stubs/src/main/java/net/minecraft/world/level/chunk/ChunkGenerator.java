// Stand-in for net.minecraft.world.level.chunk.ChunkGenerator (Minecraft 1.21.1): a level's generator. No
// terrain is generated here, so the heights it reports are those of the blocks the level holds.
package net.minecraft.world.level.chunk;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGenerator {
    private final ServerLevel level;
    private final int seaLevel;

    public ChunkGenerator(ServerLevel level, int seaLevel) {
        this.level = level;
        this.seaLevel = seaLevel;
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    /** The top of the column at x, z for that kind of heightmap (one above the highest counted block). */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState random) {
        return level.getHeight(type, x, z);
    }
}
