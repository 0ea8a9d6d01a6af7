// Stand-in for net.minecraft.client.renderer.ShaderInstance (Minecraft 1.21.1): a core shader program. The constructor
// reads <ns>:shaders/core/<name>.json from the resource provider, then opens the vertex and fragment programs it names
// (<ns>:shaders/core/<program>.vsh and .fsh); IOException when any is missing or the definition is not JSON.
// Uniforms keep the last values set. Nothing is compiled (no device).
package net.minecraft.client.renderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;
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
            JsonObject definition = JsonParser.parseReader(reader).getAsJsonObject();
            openProgram(provider, definition, "vertex", ".vsh");
            openProgram(provider, definition, "fragment", ".fsh");
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("Invalid shader definition " + file, e);
        }
    }

    /** Opens the program the definition names under {@code key}; IOException when it is missing. */
    private static void openProgram(ResourceProvider provider, JsonObject definition, String key, String extension)
            throws IOException {
        ResourceLocation program = ResourceLocation.parse(definition.get(key).getAsString());
        try (InputStream in = provider.open(program.withPath("shaders/core/" + program.getPath() + extension))) {
            in.readAllBytes();
        }
    }

    public String getName() {
        return name;
    }

    public Uniform safeGetUniform(String uniformName) {
        // Any name yields a kept uniform; the game hands back a shared dummy for names the shader
        // lacks.
        return uniforms.computeIfAbsent(uniformName, Uniform::new);
    }

    @Override
    public void close() {}
}
