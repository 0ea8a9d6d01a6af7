// Stand-in for net.minecraft.sounds.SoundSource (Minecraft 1.21.1): the sound categories (volume sliders).
package net.minecraft.sounds;

public enum SoundSource {
    MASTER("master"), MUSIC("music"), RECORDS("record"), WEATHER("weather"), BLOCKS("block"),
    HOSTILE("hostile"), NEUTRAL("neutral"), PLAYERS("player"), AMBIENT("ambient"), VOICE("voice");

    /**
     * Never readable in this stub, unlike the game, which exposes it through getName().
     */
    private final String name;

    SoundSource(String name) {
        this.name = name;
    }
}
