package dev.dratalio.client;

import dev.dratalio.DratalioSounds;
import dev.dratalio.abyss.TrueAbyss;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Music while in the abyss: a looping track that fades in, or a scene's song played once through.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class AbyssMusic {
    /**
     * Fade lengths in ticks: 3 seconds in, 4 seconds out.
     */
    private static final float FADE_IN = 60f, FADE_OUT = 80f;
    private static final float LEVEL = 0.5f;

    private static Track track;
    private static boolean scene, played;

    private AbyssMusic() {}

    static boolean active() {
        var mc = Minecraft.getInstance();
        return mc.level != null && TrueAbyss.is(mc.level);
    }

    /**
     * A story scene asks for its song played once through instead of the looping track.
     */
    public static void scene() { scene = true; }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        boolean in = active();

        // Leaving the abyss re-arms the scene, so it can play again on the next visit.
        if (!in) {
            // Leaving the abyss re-arms the scene
            played = false;
            scene = false;
        }

        // waited counts ticks since the track was created, so a sound that never starts is dropped
        // after 2 seconds.
        if (track != null) track.waited++;
        if (track != null && (track.isStopped() || (track.waited > 40 && !mc.getSoundManager().isActive(track))))
            track = null;  // stopped elsewhere without telling us

        // Nothing to start outside the abyss or with music muted
        if (!in || SpaceMusic.modMusic() <= 0f) return;

        // The scene waits until nothing is playing, so the looping track fades out before the song
        // begins.
        if (scene && !played && (track == null || track.ending)) {
            // The scene's turn: wait out the current track's fade, then play it through once
            if (track != null) return;
            played = true;
            track = new Track(DratalioSounds.MUSIC_IL_SAIT.get(), false, false);
            mc.getSoundManager().play(track);
            return;
        }
        // Starts the fade-out of the looping track; the next ticks wait for it to stop.
        if (scene && track != null && !track.once) track.ending = true;

        // The loop only restarts when no scene is pending; after a scene has played, silence stays
        // until the player leaves.
        if (track == null && !scene) {
            track = new Track(DratalioSounds.MUSIC_NOTE_DE_FIN.get(), true, true);
            mc.getSoundManager().play(track);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        if (track != null) Minecraft.getInstance().getSoundManager().stop(track);
        track = null;
        played = false;
        scene = false;
    }

    private static final class Track extends AbstractTickableSoundInstance {
        final boolean once;
        boolean ending;
        int waited;
        private float fade;

        Track(SoundEvent sound, boolean loop, boolean fadeIn) {
            super(sound, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            once = !loop;
            looping = loop;  // a one-play scene track stops by itself at the end
            delay = 0;
            // Relative at the origin with no attenuation, so it plays at the same volume wherever
            // the player is.
            relative = true;
            attenuation = Attenuation.NONE;
            x = y = z = 0;
            fade = fadeIn ? 0f : 1f;
            volume = fade * LEVEL * SpaceMusic.modMusic();
        }

        @Override
        public boolean canStartSilent() { return true; }

        @Override
        public void tick() {
            boolean out = ending || !active();
            // Fading out continues while ending or outside the abyss; otherwise the fade rises,
            // capped at 1.
            fade = out ? fade - 1f / FADE_OUT : Math.min(1f, fade + 1f / FADE_IN);
            // Stops only once fully faded, so a return mid-fade ramps back up instead of cutting
            // off.
            if (fade <= 0f && out) { stop(); return; }
            volume = Math.max(0f, fade) * LEVEL * SpaceMusic.modMusic();
        }
    }
}
