package dev.dratalio.client;

import dev.dratalio.ClientConfig;
import dev.dratalio.DratalioSounds;
import dev.dratalio.abyss.TrueAbyss;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Plays a quiet musical bed whenever the player is in outer space or on one of the mod's planets. Two tracks
 * alternate, each played once and then followed by the other; the volume is held low and scaled by the mod's
 * own music dial, ducks under the Stellar Jukebox, and follows the {@link EndCycle} space-music gate.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class SpaceMusic {

    /** Fade-in, fade-out and duck lengths, in ticks. */
    private static final float FADE_IN = 80f, FADE_OUT = 60f;
    private static final float DUCK = 40f;

    private static Track track;
    /** Which track plays next — 0 for the space theme, 1 for the souvenir; flips after a track that played out. */
    private static int next;
    /** Ticks to wait before starting another track after one was dropped by the engine without ever sounding. */
    private static int retry;
    /** The last dimension seen, to detect a dimension change. */
    private static ResourceKey<Level> lastWorld;

    /** Terra's planet id; Terra is scored elsewhere. */
    private static final String TERRA = "terra";

    private SpaceMusic() {}

    /** Max level before the mod's music dial is applied — the space track stays quiet so it reads as backdrop. */
    private static final float LEVEL = 0.35f;

    static boolean inSpace() {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return false;
        // An open flight overrides the system of the dimension we occupy; a black-hole system gets no music.
        StarSystemDef here = Planets.systemBySpace(mc.level.dimension());
        FlightClient.Pose flight = FlightClient.pose();
        // An open flight replaces the dimension's system even when the dimension itself has none.
        if (flight != null) here = flight.system();
        return here != null && !here.blackHole();
    }

    /**
     * Standing on a planet of the mod (other than Terra) whose system is not a black hole. The true Abyss is
     * excluded.
     */
    static boolean onPlanet() {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return false;
        if (TrueAbyss.is(mc.level)) return false;
        return Planets.byDimension(mc.level.dimension())
                .map(p -> !p.id().equals(TERRA)
                        && Planets.SYSTEMS.stream().noneMatch(s -> s.index() == p.system() && s.blackHole()))
                .orElse(false);
    }

    /** Standing on Terra. */
    static boolean onTerra() {
        var mc = Minecraft.getInstance();
        return mc.level != null && mc.player != null
                && Planets.byDimension(mc.level.dimension()).map(p -> p.id().equals(TERRA)).orElse(false);
    }

    /** "We are in our domain" — space or a planet/site. */
    static boolean here() { return inSpace() || onPlanet(); }

    /** The effective source level: the track's own level scaled by the mod's music dial. */
    private static float setting() { return LEVEL * modMusic(); }

    /** The mod's own music dial, read live from the client config. */
    static float modMusic() {
        // The config holds a double; the cast narrows it to the float the volume math uses.
        return (float) (double) ClientConfig.MOD_MUSIC_VOLUME.get();
    }

    /** True while the bed should sound: in our domain with a non-zero level. */
    static boolean silencing() { return here() && (setting() > 0f); }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (retry > 0) retry--;
        var mc = Minecraft.getInstance();
        // Arriving on a planet in another dimension restarts the bed, starting from the souvenir theme.
        var world = mc.level != null ? mc.level.dimension() : null;
        // Only a change into a planet dimension resets; entering space or Terra still updates
        // lastWorld without stopping the current track.
        if (world != null && !world.equals(lastWorld) && onPlanet()) {
            if (track != null) mc.getSoundManager().stop(track);
            track = null;
            next = 1;
            retry = 0;     // a world change starts the new theme immediately
        }
        lastWorld = world;
        // Give a freshly-started track time to actually take a mixer slot before we judge it "gone".
        if (track != null) track.waited++;
        // A track the engine dropped before it ever sounded backs off before retrying; one that played out
        // flips to the other theme.
        if (track != null && (track.isStopped()
                || (track.waited > 40 && !Minecraft.getInstance().getSoundManager().isActive(track)))) {
            // Dropped before reaching 20 ticks of age counts as an engine drop, so wait 600 ticks
            // (about 30 s at 20 ticks/s) before trying again and keep the same theme queued.
            if (!track.isStopped() && track.age < 20) retry = 600;
            else if (!track.isStopped()) next = 1 - next;   // a cue that played out flips to the other theme
            track = null;                       // released (stopped or dropped) — a fresh one may start below
        }
        // Only start while the galaxy's space-music gate is fully open.
        if (track == null && retry == 0 && silencing() && EndCycle.spaceMusic() > 0.99f) {
            track = new Track(next == 0 ? DratalioSounds.MUSIC_SPACE.get() : DratalioSounds.MUSIC_SOUVENIR.get());
            Minecraft.getInstance().getSoundManager().play(track);
        }
    }

    /** Force-stop the space track when the player logs out, so it does not carry over into the menu. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        if (track != null) Minecraft.getInstance().getSoundManager().stop(track);
        track = null;
        retry = 0;
        lastWorld = null;
    }

    /** Relative to the listener, fades in/out and ducks under the Stellar Jukebox. */
    private static final class Track extends AbstractTickableSoundInstance {
        float fade;          // 0..1 fade envelope
        private float duck = 1f; // 1 = free; dips toward 0 while the Stellar Jukebox is audible
        int age;             // ticks this track has existed — lets us read an early stop as "drop, not cue"
        int waited;          // ticks since the track was started

        Track(SoundEvent sound) {
            // Relative with no attenuation, so the track is never spatialised.
            super(sound, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            // Non-looping, so the track ends on its own and the tick handler can move on to the
            // other theme.
            looping = false;
            delay = 0;
            relative = true;
            attenuation = Attenuation.NONE;
            x = 0; y = 0; z = 0;
            volume = 0f;
        }

        /** Let the engine start the track while its volume is still zero; it fades in from there. */
        public boolean canStartSilent() { return true; }

        @Override
        public void tick() {
            age++;
            boolean on = silencing();
            // The fade rises by 1/80 and falls by 1/60 per tick, so a full fade-in takes 80 ticks
            // and a full fade-out 60 ticks.
            fade = on ? Math.min(1f, fade + 1f / FADE_IN) : fade - 1f / FADE_OUT;
            // The fade may dip below zero for one tick before stopping; volume clamps it with
            // Math.max below.
            if (fade <= 0f && !on) {        // faded out — free the slot for the next theme
                stop();
                return;
            }
            // Yield to the Stellar Jukebox: while one of its songs is audible the bed lowers smoothly, then recovers.
            boolean jukebox = StellarJukeboxClient.audible();
            duck = jukebox ? Math.max(0f, duck - 1f / DUCK) : Math.min(1f, duck + 1f / DUCK);
            // When the space-music gate closes fully, stop.
            float gate = EndCycle.spaceMusic();
            // Checked only while on, since while fading out a closed gate already drives volume to
            // zero.
            if (gate <= 0f && on) { stop(); return; }
            // At full fade, no duck, gate 1 and a dial of 0.5, volume is 0.35 * 0.5 = 0.175.
            volume = Math.max(0f, fade) * duck * gate * setting();
        }
    }
}
