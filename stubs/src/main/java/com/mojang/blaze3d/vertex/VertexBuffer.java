// Stand-in for com.mojang.blaze3d.vertex.VertexBuffer (Minecraft 1.21.1): a GPU buffer; uploading and drawing do
// nothing (no device).
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    public VertexBuffer(Usage usage) {}

    public void bind() {}

    public static void unbind() {}

    public void upload(MeshData mesh) {
        mesh.close();
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {}

    @Override
    public void close() {}

    public enum Usage {
        STATIC, DYNAMIC
    }
}
