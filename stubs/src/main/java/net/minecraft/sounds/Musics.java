// Stand-in for net.minecraft.sounds.Musics (Minecraft 1.21.1): the background music choices; here the one of a
// world, the game's own.
package net.minecraft.sounds;

public final class Musics {
    public static final Music GAME = new Music(SoundEvents.MUSIC_GAME);

    private Musics() {}
}
