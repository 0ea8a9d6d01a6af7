// Stand-in for net.minecraft.world.level.WorldGenLevel (Minecraft 1.21.1): the level features write into (a
// ServerLevel is one; chunks are always loaded here).
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
