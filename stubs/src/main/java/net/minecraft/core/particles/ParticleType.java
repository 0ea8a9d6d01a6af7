// Stand-in for net.minecraft.core.particles.ParticleType (Minecraft 1.21.1): a registered kind of
// particle whose options are T.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }

}
