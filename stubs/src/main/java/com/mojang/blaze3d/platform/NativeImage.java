// Stand-in for com.mojang.blaze3d.platform.NativeImage (Minecraft 1.21.1): an image decoded with ImageIO, keeping
// its size; upload does nothing (no device).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;

    private NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Ignores format and keeps no pixels, unlike Minecraft, which loads them into native memory.
     */
    public static NativeImage read(Format format, InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("Not an image");
        return new NativeImage(image.getWidth(), image.getHeight());
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void upload(int level, int x, int y, boolean mipmap) {}

    @Override
    public void close() {}

    public enum Format {
        RGBA
    }
}
