// Stand-in for net.neoforged.neoforge.client.event.SelectMusicEvent (NeoForge 21.1): lets listeners replace the music
// the client picks (null = none).
package net.neoforged.neoforge.client.event;

import net.minecraft.sounds.Music;
import net.neoforged.bus.api.Event;

public class SelectMusicEvent extends Event {
    private Music music;

    public SelectMusicEvent(Music music) {
        this.music = music;
    }

    public Music getMusic() { return music; }

    public void setMusic(Music music) { this.music = music; }
}
