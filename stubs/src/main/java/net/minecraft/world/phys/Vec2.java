// Stand-in for net.minecraft.world.phys.Vec2 (Minecraft 1.21.1): a pair of floats (a command source's
// rotation).
package net.minecraft.world.phys;

public class Vec2 {
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
