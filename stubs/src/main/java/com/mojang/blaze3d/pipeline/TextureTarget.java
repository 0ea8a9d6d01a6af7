// Stand-in for com.mojang.blaze3d.pipeline.TextureTarget (Minecraft 1.21.1): an off-screen framebuffer.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(useDepth);
        // Only the size is kept.
        resize(width, height, onOsx);
    }
}
