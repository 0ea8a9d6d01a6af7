// Stand-in for net.minecraft.client.renderer.ShaderInstance (Minecraft 1.21.1): a core shader program. The constructor
// reads <ns>:shaders/core/<name>.json from the resource provider (IOException when it is missing or not JSON);
// uniforms keep the last values set. Nothing is compiled (no device).
package net.minecraft.client.renderer;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final String name;

    public ShaderInstance(ResourceProvider provider, ResourceLocation name, VertexFormat format) throws IOException {
        this.name = name.toString();
        ResourceLocation file = name.withPath("shaders/core/" + name.getPath() + ".json");
        try (Reader reader = provider.openAsReader(file)) {
            JsonParser.parseReader(reader).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("Invalid shader definition " + file, e);
        }
    }

    public String getName() {
        return name;
    }

    public Uniform safeGetUniform(String uniformName) {
        return uniforms.computeIfAbsent(uniformName, Uniform::new);
    }

    @Override
    public void close() {}
}
