package dev.dratalio.client;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;

/**
 * Effects of the system space dimensions ({@code dratalio:space}). Inferred from SpaceRenderer, which
 * paints space at AFTER_SKY: no vanilla sky (sky type NONE), no clouds (no cloud height), no ground.
 */
public class SpaceEffects extends DimensionSpecialEffects {

    public SpaceEffects() {
        // A NaN cloud height means no clouds; no ground, and neither forced bright light nor
        // constant ambient light.
        super(Float.NaN, false, SkyType.NONE, false, false);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        // No day in space: the fog keeps its colour.
        return fogColor;
    }

    @Override
    public boolean isFoggyAt(int x, int y) {
        // Never foggy at any position, so no thick fog closes in anywhere.
        return false;
    }
}
