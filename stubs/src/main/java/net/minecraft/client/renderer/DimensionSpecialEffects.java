// Stand-in for net.minecraft.client.renderer.DimensionSpecialEffects (Minecraft 1.21.1, with NeoForge's sky and cloud
// hooks): a dimension's sky settings, looked up by the dimension type's effects id among those registered through
// RegisterDimensionSpecialEffectsEvent (the overworld's by default).
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public abstract class DimensionSpecialEffects {
    private static final Map<ResourceLocation, DimensionSpecialEffects> EFFECTS = new HashMap<>();

    static {
        // Only the overworld here; the game also builds in the nether's and end's effects.
        EFFECTS.put(BuiltinDimensionTypes.OVERWORLD_EFFECTS, new OverworldEffects());
    }

    private final float cloudLevel;

    /**
     * Keeps only cloudLevel; the game stores the other four for its getters.
     */
    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap,
                                   boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
    }

    /** Registers the effects of an effects id (RegisterDimensionSpecialEffectsEvent). */
    public static void register(ResourceLocation id, DimensionSpecialEffects effects) {
        EFFECTS.put(id, effects);
    }

    public static DimensionSpecialEffects forType(DimensionType type) {
        return EFFECTS.getOrDefault(type.effectsLocation(), EFFECTS.get(BuiltinDimensionTypes.OVERWORLD_EFFECTS));
    }

    public float getCloudHeight() { return cloudLevel; }

    /** The sunrise glow colour; the stand-in draws no sunrise, so there is none. */
    public float[] getSunriseColor(float timeOfDay, float partialTick) {
        return null;
    }

    public abstract Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness);

    public abstract boolean isFoggyAt(int x, int y);

    /** Draws the sky itself; true replaces the vanilla sky. */
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix, Camera camera,
                             Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        return false;
    }

    /** Draws the clouds itself; true replaces the vanilla clouds. */
    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, double camX,
                                double camY, double camZ, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
        return false;
    }

    public enum SkyType {
        NONE, NORMAL, END
    }

    public static class OverworldEffects extends DimensionSpecialEffects {
        public OverworldEffects() {
            super(192f, true, SkyType.NORMAL, false, false);
        }

        @Override
        public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
            return fogColor.multiply(brightness * 0.94f + 0.06f, brightness * 0.94f + 0.06f, brightness * 0.91f + 0.09f);
        }

        @Override
        public boolean isFoggyAt(int x, int y) {
            return false;
        }
    }
}
