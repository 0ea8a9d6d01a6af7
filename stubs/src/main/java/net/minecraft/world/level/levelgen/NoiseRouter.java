// Stand-in for net.minecraft.world.level.levelgen.NoiseRouter (Minecraft 1.21.1): the density functions of
// a level's terrain; here only the final density, which the level computes from its blocks.
package net.minecraft.world.level.levelgen;

public record NoiseRouter(DensityFunction finalDensity) {
}
