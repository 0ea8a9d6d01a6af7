// Stand-in for org.lwjgl.opengl.GL30 (LWJGL 3): the constants the mod names; calls do nothing (no device).
package org.lwjgl.opengl;

public class GL30 extends GL11 {
    public static final int GL_CLAMP_TO_EDGE = 0x812F;

    /**
     * Does nothing; LWJGL builds the mipmaps.
     */
    public static void glGenerateMipmap(int target) {}
}
