// Stand-in for com.mojang.blaze3d.platform.GlStateManager (Minecraft 1.21.1): GL state calls do nothing (no device).
package com.mojang.blaze3d.platform;

public class GlStateManager {
    /**
     * Does nothing here; Minecraft sets the GL parameter.
     */
    public static void _texParameter(int target, int name, int value) {}

    public enum SourceFactor {
        ZERO, ONE, SRC_ALPHA
    }

    public enum DestFactor {
        ONE, ONE_MINUS_SRC_ALPHA
    }
}
