// Stand-in for net.minecraft.client.sounds.SoundManager (Minecraft 1.21.1): no audio. Keeps the sounds playing
// (until stopped, or until a tickable one stops itself; ticked on each client tick) and every sound ever started.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<SoundInstance> started = new ArrayList<>();

    public void play(SoundInstance sound) {
        if (sound.getVolume() <= 0f && !sound.canStartSilent()) return;
        if (sound instanceof TickableSoundInstance t && t.isStopped()) return;
        playing.add(sound);
        started.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public void stop() {
        playing.clear();
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** Ticks the tickable sounds and drops those that stopped. */
    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance t) {
                t.tick();
                if (t.isStopped()) playing.remove(sound);
            }
        }
    }

    /** The sounds playing now. */
    public List<SoundInstance> playing() {
        return playing;
    }

    /** Every sound started, in order. */
    public List<SoundInstance> started() {
        return started;
    }
}
