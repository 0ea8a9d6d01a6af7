// Stand-in for net.minecraft.client.renderer.FogRenderer (Minecraft 1.21.1): the fog modes; levelFogColor hands the
// current fog colour to the shader state.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

public class FogRenderer {
    static float fogRed;
    static float fogGreen;
    static float fogBlue;

    /** Remembers the fog colour of this frame (set by Minecraft.renderFrame after ViewportEvent.ComputeFogColor). */
    public static void setColor(float red, float green, float blue) {
        fogRed = red;
        fogGreen = green;
        fogBlue = blue;
    }

    public static void levelFogColor() {
        RenderSystem.setShaderFogColor(fogRed, fogGreen, fogBlue, 1f);
    }

    public enum FogMode {
        FOG_SKY, FOG_TERRAIN
    }
}
