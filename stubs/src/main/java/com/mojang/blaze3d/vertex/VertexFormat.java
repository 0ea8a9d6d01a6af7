// Stand-in for com.mojang.blaze3d.vertex.VertexFormat (Minecraft 1.21.1): a named vertex layout.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        TRIANGLES, QUADS
    }
}
