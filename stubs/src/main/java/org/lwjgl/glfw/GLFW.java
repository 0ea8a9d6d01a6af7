// Stand-in for org.lwjgl.glfw.GLFW (LWJGL 3): the key codes the mod names.
package org.lwjgl.glfw;

public class GLFW {
    public static final int GLFW_KEY_H = 72;
    public static final int GLFW_KEY_J = 74;
    public static final int GLFW_KEY_N = 78;
    public static final int GLFW_KEY_V = 86;
    public static final int GLFW_KEY_ENTER = 257;
    public static final int GLFW_KEY_BACKSPACE = 259;
    public static final int GLFW_KEY_KP_ENTER = 335;
    public static final int GLFW_KEY_LEFT_ALT = 342;

    protected GLFW() {}
}
