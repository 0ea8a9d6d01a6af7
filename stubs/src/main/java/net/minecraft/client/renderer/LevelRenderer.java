// Stand-in for net.minecraft.client.renderer.LevelRenderer (Minecraft 1.21.1): the level's renderer. The stand-in
// has no light engine, so every position reads as fully lit.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class LevelRenderer {
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return LightTexture.FULL_BRIGHT;
    }
}
