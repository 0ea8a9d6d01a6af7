// Stand-in for org.lwjgl.opengl.GL11 (LWJGL 3): OpenGL 1.1 constants; the calls do nothing here (no device).
package org.lwjgl.opengl;

public class GL11 {
    public static final int GL_NO_ERROR = 0;
    public static final int GL_DEPTH_BUFFER_BIT = 0x100;
    public static final int GL_LEQUAL = 0x0203;
    public static final int GL_TEXTURE_2D = 0x0DE1;
    public static final int GL_LINEAR = 0x2601;
    public static final int GL_LINEAR_MIPMAP_LINEAR = 0x2703;
    public static final int GL_TEXTURE_MAG_FILTER = 0x2800;
    public static final int GL_TEXTURE_MIN_FILTER = 0x2801;
    public static final int GL_TEXTURE_WRAP_S = 0x2802;
    public static final int GL_TEXTURE_WRAP_T = 0x2803;
    public static final int GL_REPEAT = 0x2901;

    public static void glDepthRange(double near, double far) {}

    /**
     * Always reports no error, while LWJGL returns the driver's pending error flag.
     */
    public static int glGetError() { return GL_NO_ERROR; }
}
