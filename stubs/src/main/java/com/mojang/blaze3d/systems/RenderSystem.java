// Stand-in for com.mojang.blaze3d.systems.RenderSystem (Minecraft 1.21.1): keeps the render state the mod sets and
// reads back (shader, fog, model-view stack); the GL state calls do nothing (no device).
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final float[] FOG_COLOR = {0f, 0f, 0f, 0f};
    private static float fogStart;
    private static float fogEnd = 1f;
    private static ShaderInstance shader;

    private RenderSystem() {}

    /**
     * Checks nothing, unlike Minecraft, which throws when called off the render thread after init.
     */
    public static void assertOnRenderThreadOrInit() {}

    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW_STACK; }

    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }

    public static void applyModelViewMatrix() {
        MODEL_VIEW.set(MODEL_VIEW_STACK);
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() { return shader; }

    /**
     * Stores nothing, unlike Minecraft, which keeps the id for the unit's sampler.
     */
    public static void setShaderTexture(int unit, int textureId) {}

    public static void setShaderFogStart(float start) { fogStart = start; }

    public static float getShaderFogStart() { return fogStart; }

    public static void setShaderFogEnd(float end) { fogEnd = end; }

    public static void setShaderFogColor(float r, float g, float b, float a) {
        FOG_COLOR[0] = r;
        FOG_COLOR[1] = g;
        FOG_COLOR[2] = b;
        FOG_COLOR[3] = a;
    }

    public static float[] getShaderFogColor() { return FOG_COLOR; }

    public static void bindTexture(int id) {}

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {}

    public static void blendFuncSeparate(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst,
                                         GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {}

    public static void enableDepthTest() {}

    public static void disableDepthTest() {}

    public static void depthFunc(int func) {}

    public static void depthMask(boolean mask) {}

    public static void enableCull() {}

    public static void disableCull() {}

    public static void clear(int mask, boolean onOsx) {}
}
