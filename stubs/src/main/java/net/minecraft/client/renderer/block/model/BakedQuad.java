// Stand-in for net.minecraft.client.renderer.block.model.BakedQuad (Minecraft 1.21.1): one face of a baked model.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

/**
 * Keeps no vertex data or sprite, unlike the game's quad.
 */
public class BakedQuad {
    private final int tintIndex;
    private final Direction direction;
    private final boolean shade;

    public BakedQuad(int tintIndex, Direction direction, boolean shade) {
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.shade = shade;
    }

    public int getTintIndex() { return tintIndex; }

    public Direction getDirection() { return direction; }

    public boolean isShade() { return shade; }
}
