// Stand-in for com.mojang.blaze3d.pipeline.MainTarget (Minecraft 1.21.1): the window's framebuffer.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(true);
        // No framebuffer is made here, unlike Minecraft.
        resize(width, height, false);
    }
}
