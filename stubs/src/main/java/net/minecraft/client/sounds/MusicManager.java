// Stand-in for net.minecraft.client.sounds.MusicManager (Minecraft 1.21.1): the background music. Each tick it asks
// the client for the situation's music (Minecraft.getSituationalMusic, through SelectMusicEvent) and plays it when
// none is playing (at once, where the host waits a while between songs); when none comes back, the music stops.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.Music;

public class MusicManager {
    private final Minecraft minecraft;
    private SoundInstance currentMusic;

    public MusicManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void tick() {
        Music music = minecraft.getSituationalMusic();
        SoundManager sounds = minecraft.getSoundManager();
        if (currentMusic != null && (music == null || !sounds.isActive(currentMusic))) {
            sounds.stop(currentMusic);
            currentMusic = null;
        }
        if (music != null && currentMusic == null) {
            currentMusic = SimpleSoundInstance.forMusic(music.getEvent().value());
            sounds.play(currentMusic);
        }
    }
}
