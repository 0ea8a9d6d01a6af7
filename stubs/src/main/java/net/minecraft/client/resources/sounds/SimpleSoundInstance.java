// Stand-in for net.minecraft.client.resources.sounds.SimpleSoundInstance (Minecraft 1.21.1): a sound played as it
// is set; here the background music, heard everywhere alike.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    private SimpleSoundInstance(SoundEvent sound, SoundSource source) {
        super(sound, source, SoundInstance.createUnseededRandom());
    }

    public static SimpleSoundInstance forMusic(SoundEvent sound) {
        SimpleSoundInstance music = new SimpleSoundInstance(sound, SoundSource.MUSIC);
        music.relative = true;
        music.attenuation = SoundInstance.Attenuation.NONE;
        return music;
    }
}
