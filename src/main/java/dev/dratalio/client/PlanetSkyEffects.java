package dev.dratalio.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;

import org.joml.Matrix4f;

/**
 * The overworld's effects with the planet sky: everything else (cloud height, ground, fog colour)
 * stays the overworld's, while the sky and cloud hooks hand over to {@link PlanetSkyRenderer}.
 */
public class PlanetSkyEffects extends DimensionSpecialEffects.OverworldEffects {

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix,
                             Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        // False leaves the vanilla sky (no planet sky, no shader, or a shader pack).
        return PlanetSkyRenderer.render(this, level, partialTick, camera, projectionMatrix, isFoggy, setupFog);
    }

    /**
     * getCloudHeight is the overworld's, so the check uses the height the vanilla clouds would
     * have.
     */
    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, double camX,
                                double camY, double camZ, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
        // True skips the vanilla clouds.
        return PlanetSkyRenderer.hideClouds(level, camY, getCloudHeight());
    }
}
