// Stand-in for net.minecraft.client.renderer.GameRenderer (Minecraft 1.21.1): owns the main camera. The stand-in loads
// none of the game's own shaders, so their getters give null.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }

    public static ShaderInstance getPositionColorShader() {
        return null;
    }
}
