// Stand-in for com.mojang.blaze3d.vertex.Tesselator (Minecraft 1.21.1): hands out BufferBuilders.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        // Passes no byte buffer, unlike Minecraft's shared one.
        return new BufferBuilder(null, mode, format);
    }
}
