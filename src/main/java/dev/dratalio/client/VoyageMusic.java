package dev.dratalio.client;

import dev.dratalio.Dratalio;
import dev.dratalio.DratalioSounds;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The voyage track: played once per visit to a black hole system, faded out
 * on leaving, under the covering or during a jump. Also silences vanilla
 * music while the mod's own music owns the moment.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class VoyageMusic {
    private VoyageMusic() {
    }

    /** Fade-out length in client ticks. */
    private static final float FADE_TICKS = 60F;

    /** The playing instance, if any. */
    private static Track track;
    /** Whether the current visit already played (re-armed on leaving or when the covering lifts). */
    private static boolean played;
    /** Whether the previous tick was covered, to spot the uncover edge. */
    private static boolean wasCovering;

    /**
     * True while the local player is in a black hole system: the flight pose's
     * system while flying, otherwise the system of the current space dimension.
     */
    static boolean inBlackHoleSystem() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return false;
        // The flight pose's system, when present, overrides the dimension's; both may be null,
        // which gives false.
        StarSystemDef here = Planets.systemBySpace(mc.level.dimension());
        FlightClient.Pose pose = FlightClient.pose();
        if (pose != null) here = pose.system();
        return here != null && here.blackHole();
    }

    /** Registers the vanilla-music silencer at client setup. */
    @EventBusSubscriber(modid = "dratalio", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            try {
                Silence.register();
            } catch (LinkageError e) {
                Dratalio.LOGGER.warn("Dratalio : SelectMusicEvent introuvable, musiques de Minecraft non coupees pres du trou noir", e);
            }
        }
    }

    /**
     * Kept in its own class so that a missing SelectMusicEvent surfaces as a
     * LinkageError at registration instead of breaking startup.
     */
    private static final class Silence {
        static void register() {
                /* Vanilla goes quiet near a black hole or in the Abyss while the
                 * mod music is on, and whenever another score or the stellar
                 * jukebox asks for silence. At LOWEST, so it has the last word. */
                NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, SelectMusicEvent.class, e -> {
                    // Mod-music silencing near a black hole or in the Abyss applies only when the
                    // mod music volume is above zero; the other three conditions always silence.
                    if ((inBlackHoleSystem() || AbyssMusic.active())
                            && SpaceMusic.modMusic() > 0.0F
                            || SpaceMusic.silencing() || EndCycle.silencing()
                            || StellarJukeboxClient.audible())
                        e.setMusic(null);
                });
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        boolean inside = inBlackHoleSystem();
        boolean covering = BlackHoleClient.covering();
        // Re-arm on leaving the system: next visit plays again.
        if (!inside) played = false;
        // Re-arm when the covering lifts.
        if (wasCovering && !covering) played = false;
        wasCovering = covering;
        // Reap the finished instance (stop() ends it, or SoundEngine drops it).
        if (track != null && (track.isStopped()
                || (track.age > 20
                && !Minecraft.getInstance().getSoundManager().isActive(track)))) {
            track = null;
        }
        // track == null keeps a fading track from overlapping a new one; with mod music at 0
        // nothing plays and the visit stays unplayed.
        if (inside && !played && !covering && !JumpEffect.active()
                && track == null && SpaceMusic.modMusic() > 0.0F) {
            played = true;
            track = new Track();
            Minecraft.getInstance().getSoundManager().play(track);
        }
    }

    // Nothing carries over to the next session.
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Stops the sound as well as clearing the reference, so it cannot keep playing into the
        // next world.
        if (track != null) Minecraft.getInstance().getSoundManager().stop(track);
        track = null;
        played = false;
        wasCovering = false;
    }

    /**
     * The arrival track: plays once per visit, non-positional, and fades out
     * when leaving the system, under the covering or during a jump.
     */
    private static final class Track extends AbstractTickableSoundInstance {
        private float fade = 1F;
        int age;

        Track() {
            super(DratalioSounds.MUSIC_VOYAGE.get(), SoundSource.AMBIENT,
                    SoundInstance.createUnseededRandom());
            this.looping = false;
            this.delay = 0;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            this.x = 0D;
            this.y = 0D;
            this.z = 0D;
            this.volume = 1F;
        }

        @Override
        public void tick() {
            age++;
            boolean leaving = !inBlackHoleSystem() || BlackHoleClient.covering() || JumpEffect.active();
            if (leaving) {
                // Over 60 ticks (3 s) fade drops from 1 to 0; it never recovers, even if the cause
                // ends.
                fade -= 1F / FADE_TICKS;
                if (fade <= 0F) {
                    this.stop();
                    return;
                }
            }
            // Quieter as the black hole gets closer.
            float k = BlackHoleClient.proximity();
            // Scaled by 1 - 0.6k², so at proximity 1 the volume is 40%, before fade and the music
            // setting are applied.
            volume = Math.max(0F, fade) * (1F - 0.6F * k * k) * SpaceMusic.modMusic();
        }
    }
}
