// Stand-in for com.mojang.blaze3d.vertex.MeshData (Minecraft 1.21.1): a built mesh, made by a BufferBuilder that was
// given vertices.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    MeshData() {}

    @Override
    public void close() {}
}
