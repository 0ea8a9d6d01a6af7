// Stand-in for net.minecraft.client.renderer.texture.AbstractTexture (Minecraft 1.21.1): a texture with an id; the id is
// handed out on first use, binding does nothing (no device).
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;
    protected int id = -1;

    public int getId() {
        if (id == -1) id = nextId++;
        return id;
    }

    public void bind() {
        getId();
    }

    public abstract void load(ResourceManager resourceManager) throws IOException;

    @Override
    public void close() {}
}
