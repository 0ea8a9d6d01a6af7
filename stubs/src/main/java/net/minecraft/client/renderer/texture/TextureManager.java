// Stand-in for net.minecraft.client.renderer.texture.TextureManager (Minecraft 1.21.1): textures by location; register
// loads the texture from the client's resources and keeps it unless loading fails.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void register(ResourceLocation path, AbstractTexture texture) {
        try {
            texture.load(resourceManager);
            byPath.put(path, texture);
        } catch (IOException e) {
            // Minecraft stores the missing texture; this drops the entry.
            byPath.remove(path);
        }
    }

    public AbstractTexture getTexture(ResourceLocation path, AbstractTexture defaultTexture) {
        return byPath.getOrDefault(path, defaultTexture);
    }
}
