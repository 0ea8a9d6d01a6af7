package dev.dratalio.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL30;

/**
 * A texture uploaded with a mipmap chain and sampled with trilinear filtering, so that large images
 * drawn at a small on-screen size don't shimmer. Wraps horizontally and clamps vertically.
 */
public final class MipTexture extends AbstractTexture {

    private final ResourceLocation location;

    /** Width of level 0. */
    private int width = 2048;

    /** An image read ahead of time; used once by the next load instead of reading from disk. */
    private NativeImage preloaded;

    public MipTexture(ResourceLocation location) {
        this.location = location;
    }

    public MipTexture(ResourceLocation location, NativeImage preloaded) {
        this.location = location;
        this.preloaded = preloaded;
    }

    /** Width of level 0, as loaded. */
    public int width() {
        return width;
    }

    @Override
    public void load(ResourceManager resourceManager) throws IOException {
        RenderSystem.assertOnRenderThreadOrInit();
        // The preloaded image is taken and cleared, so a later reload reads from disk.
        NativeImage ready = preloaded;
        preloaded = null;
        // The image is closed after upload, including a preloaded one.
        try (NativeImage image = ready != null ? ready : read(resourceManager, location)) {
            width = image.getWidth();
            // one level per halving of the shorter side, at most 10
            int levels = 31 - Integer.numberOfLeadingZeros(Math.min(image.getWidth(), image.getHeight()));
            levels = Math.min(levels, 10);
            TextureUtil.prepareImage(this.getId(), levels, image.getWidth(), image.getHeight());
            image.upload(0, 0, 0, false);
            bind();
            // Builds the smaller levels from level 0 on the GPU; it needs the texture bound first.
            GL30.glGenerateMipmap(GL30.GL_TEXTURE_2D);
            GlStateManager._texParameter(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_LINEAR_MIPMAP_LINEAR);
            GlStateManager._texParameter(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_LINEAR);
            // repeat horizontally, clamp vertically
            GlStateManager._texParameter(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_S, GL30.GL_REPEAT);
            GlStateManager._texParameter(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
        }
    }

    /** Reads and decodes an image as RGBA. No GL calls, so it can also run off the render thread. */
    static NativeImage read(ResourceManager resourceManager, ResourceLocation location) throws IOException {
        try (InputStream in = resourceManager.open(location)) {
            return NativeImage.read(NativeImage.Format.RGBA, in);
        }
    }
}
