// Stand-in for com.mojang.blaze3d.vertex.BufferUploader (Minecraft 1.21.1): drawing does nothing (no device).
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
