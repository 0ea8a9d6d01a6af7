// Stand-in for net.minecraft.world.level.biome.Biome (Minecraft 1.21.1): a biome, known here only by its
// registry key (nothing reads its climate or colours).
package net.minecraft.world.level.biome;

public class Biome {
}
