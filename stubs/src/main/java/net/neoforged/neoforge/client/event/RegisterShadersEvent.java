// Stand-in for net.neoforged.neoforge.client.event.RegisterShadersEvent (NeoForge 21.1): a shader registered here is
// handed to its setter at once and kept.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;

public class RegisterShadersEvent extends Event {
    private static final List<ShaderInstance> SHADERS = new ArrayList<>();

    private final ResourceProvider resourceProvider = new MultiPackResourceManager(PackType.CLIENT_RESOURCES);

    public RegisterShadersEvent() {}

    public static List<ShaderInstance> registered() {
        return SHADERS;
    }

    /** The client resources (assets/ on the classpath). */
    public ResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        SHADERS.add(shader);
        // Calls onLoaded at once; NeoForge defers it until shaders finish loading.
        onLoaded.accept(shader);
    }
}
