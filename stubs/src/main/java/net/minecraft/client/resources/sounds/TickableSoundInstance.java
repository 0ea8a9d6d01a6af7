// Stand-in for net.minecraft.client.resources.sounds.TickableSoundInstance (Minecraft 1.21.1): a sound ticked by the
// sound manager while it plays.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
