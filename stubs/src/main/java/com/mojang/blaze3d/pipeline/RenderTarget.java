// Stand-in for com.mojang.blaze3d.pipeline.RenderTarget (Minecraft 1.21.1): a framebuffer's size; binding and
// clearing do nothing (no device), texture ids are 0.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public int width;
    public int height;

    protected RenderTarget(boolean useDepth) {}

    /**
     * Only records the size here; no GPU buffers are reallocated.
     */
    public void resize(int width, int height, boolean onOsx) {
        this.width = width;
        this.height = height;
    }

    public void setClearColor(float r, float g, float b, float a) {}

    public void clear(boolean onOsx) {}

    public void bindWrite(boolean setViewport) {}

    /**
     * Always 0 here; no GPU texture.
     */
    public int getColorTextureId() { return 0; }

    public int getDepthTextureId() { return 0; }
}
