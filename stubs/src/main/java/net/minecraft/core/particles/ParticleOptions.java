// Stand-in for net.minecraft.core.particles.ParticleOptions (Minecraft 1.21.1): a particle to spawn:
// its type and parameters.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
