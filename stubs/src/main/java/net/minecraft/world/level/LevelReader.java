// Stand-in for net.minecraft.world.level.LevelReader (Minecraft 1.21.1): read access to a level's blocks,
// heights, light, biomes and dimension.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockAndTintGetter {
    ChunkAccess getChunk(int chunkX, int chunkZ);

    boolean hasChunk(int chunkX, int chunkZ);

    int getHeight(Heightmap.Types type, int x, int z);

    int getSeaLevel();

    DimensionType dimensionType();

    RegistryAccess registryAccess();

    boolean isClientSide();

    Holder<Biome> getBiome(BlockPos pos);

    boolean canSeeSky(BlockPos pos);

    int getRawBrightness(BlockPos pos, int skyDarkening);

    @Override
    default int getMinBuildHeight() {
        return dimensionType().minY();
    }

    @Override
    default int getHeight() {
        return dimensionType().height();
    }
}
