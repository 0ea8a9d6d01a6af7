// Stand-in for net.minecraft.sounds.Music (Minecraft 1.21.1): a background music choice, the sound it plays (the
// host's delays between songs are left out).
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public class Music {
    private final Holder<SoundEvent> event;

    public Music(Holder<SoundEvent> event) {
        this.event = event;
    }

    public Holder<SoundEvent> getEvent() {
        return event;
    }
}
