// Stand-in for com.mojang.blaze3d.platform.Window (Minecraft 1.21.1): a fixed 854x480 window at GUI scale 2.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width = 854;
    private final int height = 480;
    private final int guiScale = 2;

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getGuiScaledWidth() { return width / guiScale; }

    public int getGuiScaledHeight() { return height / guiScale; }
}
