// Stand-in for net.minecraft.sounds.Music (Minecraft 1.21.1): a background music choice (shell: the mod only hands
// it through SelectMusicEvent).
package net.minecraft.sounds;

public class Music {
}
