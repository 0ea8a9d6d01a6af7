// Stand-in for net.minecraft.world.entity.player.Abilities (Minecraft 1.21.1): what a player may do
// (fly, build instantly, take no damage) and its flying speed.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
    /**
     * Vanilla also holds a walking speed of 0.1.
     */
    private float flyingSpeed = 0.05F;

    public float getFlyingSpeed() {
        return flyingSpeed;
    }

    public void setFlyingSpeed(float speed) {
        this.flyingSpeed = speed;
    }

    /** Copies every field of another set of abilities (the client mirror uses it). */
    public void copyFrom(Abilities other) {
        invulnerable = other.invulnerable;
        flying = other.flying;
        mayfly = other.mayfly;
        instabuild = other.instabuild;
        mayBuild = other.mayBuild;
        flyingSpeed = other.flyingSpeed;
    }
}
