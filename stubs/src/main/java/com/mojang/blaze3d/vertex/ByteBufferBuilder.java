// Stand-in for com.mojang.blaze3d.vertex.ByteBufferBuilder (Minecraft 1.21.1): the native byte buffer behind a
// BufferBuilder; nothing is allocated here.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {}

    @Override
    public void close() {}
}
