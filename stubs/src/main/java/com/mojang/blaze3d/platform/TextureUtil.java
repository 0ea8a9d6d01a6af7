// Stand-in for com.mojang.blaze3d.platform.TextureUtil (Minecraft 1.21.1): texture storage calls do nothing (no device).
package com.mojang.blaze3d.platform;

public class TextureUtil {
    public static void prepareImage(int id, int mipLevels, int width, int height) {}
}
