package dev.dratalio.client;

import dev.dratalio.DratalioSounds;
import dev.dratalio.client.ui.Draw;
import dev.dratalio.client.ui.Markers;
import dev.dratalio.client.ui.Ui;
import dev.dratalio.quantum.QuantumPayload;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-side jump-failure presentation: an error sound plus a strong
 * shaky-cam, timed by the server's {@link QuantumPayload}. The crew
 * shakes harder and also gets a red vignette. In a black-hole system a
 * marker shows the black hole's bearing.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class QuantumClient {
    /** How long the error sound takes to fade out. */
    private static final long FADE_MS = 4000L;

    private static long start = -1L;
    private static long durationMs;
    private static boolean crew;

    private QuantumClient() {
    }

    public static void start(QuantumPayload p) {
        start = Util.getMillis();
        // Ticks to milliseconds at 50 ms per tick; 40 ticks gives a 2000 ms window.
        durationMs = p.ticks() * 50L;
        crew = p.crew();
        Minecraft mc = Minecraft.getInstance();
        // Fresh sound for this window (a repeat jump replaces the old one).
        if (sound != null) sound.end();
        sound = new ErrorSound(crew ? 1.0f : 0.45f);
        mc.getSoundManager().play(sound);
        // Open the jump terminal if asked and no other screen is showing.
        if (p.open() && mc.screen == null) JumpClient.openTerminal(p.pos());
    }

    /** 0..1 intensity: half-second ramp up, then a one-second taper
     * to zero at the end of the window. */
    private static float strength() {
        if (start < 0) return 0f;
        long t = Util.getMillis() - start;
        // Past the window, start is reset so later calls return 0 at once and the effect stays off
        // until the next start.
        if (t >= durationMs) {
            start = -1L;
            return 0f;
        }
        float in = Math.min(1f, t / 500f);
        float out = Math.min(1f, (durationMs - t) / 1000f);
        // With a window under 1.5 s the ramps meet and the peak stays below 1; e.g. 1000 ms peaks
        // at 0.5 around t=500.
        return Math.max(0f, Math.min(in, out));
    }

    /** Leaving a server (or the world) while the error is running
     * stops the shake and fades the sound out. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        start = -1L;
        if (sound != null) sound.end();
        sound = null;
    }

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        float k = strength();
        if (k <= 0f) return;
        double s = (Util.getMillis() - start) / 1000.0; // seconds
        // Overlapping sines at inharmonic rates: buffeting, not waves,
        // with occasional sharp jolts. Non-crew shake less.
        double jolt = Math.pow(Math.max(0, Math.sin(s * 9.0 + Math.sin(s * 2.3) * 2.0)), 12);
        // Base shake is 0.45, rising to 2.25 at a full jolt, before the strength and crew factors.
        float amp = k * (crew ? 1f : 0.3f) * (float) (0.45 + 1.8 * jolt);
        event.setYaw(event.getYaw() + amp * (float) (0.6 * Math.sin(s * 33.0) + 0.4 * Math.sin(s * 57.7 + 1.3)));
        event.setPitch(event.getPitch() + amp * (float) (0.6 * Math.sin(s * 29.1 + 2.2) + 0.4 * Math.sin(s * 49.3)));
        event.setRoll(event.getRoll() + amp * 1.2f * (float) Math.sin(s * 21.7 + 0.4));
    }

    /** A pulsing warning red over the crew's screen while the error
     * runs, and a marker on the black hole's bearing. */
    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = event.getGuiGraphics();

        float k = strength();
        if (k > 0f && crew) {
            Ui.coverHud(g);
            double s = (Util.getMillis() - start) / 1000.0;
            float beat = 0.55f + 0.45f * (float) Math.sin(s * 7.0);
            float c = k * beat * 0.32f;
            Draw.vignette(g, g.guiWidth(), g.guiHeight(), 0.7f, 0xD01010,
                    x -> Draw.stacked(10, c, x));
        }
        // A pulsing hostile marker on the black hole's bearing, hidden
        // while jump, arrival or black-hole views cover the screen.
        if (mc.level == null || mc.player == null || mc.options.hideGui
                || JumpEffect.active() || WakeEffect.active()
                || BlackHoleClient.covering()) return;
        StarSystemDef here = Planets.systemBySpace(mc.level.dimension());
        FlightClient.Pose pose = FlightClient.pose();
        // In flight the pose's system takes priority over the one found from the dimension.
        if (pose != null) here = pose.system();
        if (here == null || !here.blackHole()) return;
        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 eye = pose != null ? pose.eye(cam.getPosition()) : cam.getPosition();
        Vec3 d = here.starPos().subtract(eye);
        if (d.lengthSqr() < 1.0) return; // too close to give a direction
        d = d.normalize();
        // The direction is found in flight space and turned into block space before projecting it
        // onto the screen.
        if (pose != null) d = pose.toBlock(d);
        marker(g, mc, cam, d);
    }

    private static void marker(GuiGraphics g, Minecraft mc, Camera cam, Vec3 d) {
        float pulse = 0.65f + 0.35f * (float) Math.sin(Util.getMillis() / 400.0);
        int color = argb(pulse, 0xFFE5604A);
        float[] s = Markers.project(mc, cam, d, g.guiWidth(), g.guiHeight());
        Draw.Batch b = new Draw.Batch(g, mc.font);
        if (s != null) Markers.at(b, Markers.Kind.UNKNOWN, s[0], s[1], "???", null, color);
        else Markers.edge(b, Markers.edgeAngle(cam, d), "???", color);
        b.end();
    }

    private static int argb(float a, int rgb) {
        // Alpha is clamped to 0..1 before scaling, so it never spills over into the colour bits.
        return (Math.round(Math.max(0f, Math.min(1f, a)) * 255f) << 24) | (rgb & 0xFFFFFF);
    }

    /** One client-wide sound player (one window at a time). */
    private static ErrorSound sound;

    /** The error alarm, played relative to the listener with no
     * attenuation. Once ended, or once the shake has run out, it
     * tapers to silence over {@link #FADE_MS}. */
    private static final class ErrorSound extends AbstractTickableSoundInstance {
        private final float full;
        /** When the fade-out began, or -1 while still at full volume. */
        private long fadeFrom = -1L;

        ErrorSound(float volume) {
            super(DratalioSounds.QUANTUM_ERROR.get(), SoundSource.BLOCKS,
                    SoundInstance.createUnseededRandom());
            this.full = volume;
            this.volume = volume;
            this.looping = false;
            this.delay = 0;
            // Relative at 0,0,0 with no attenuation, the alarm plays at the listener with even
            // volume wherever the player goes.
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.x = 0;
            this.y = 0;
            this.z = 0;
        }

        /** Start tapering to silence. */
        void end() {
            // Only the first call sets the fade start, so repeated ends do not restart the fade.
            if (fadeFrom < 0) fadeFrom = Util.getMillis();
        }

        /** Also starts the fade on its own once the shake has run out. */
        @Override
        public void tick() {
            // Since strength reads the shared window, a new window that starts in time keeps a
            // sound that has not yet begun fading at full volume.
            if (fadeFrom < 0 && strength() <= 0f) fadeFrom = Util.getMillis();
            if (fadeFrom < 0) return;
            float f = 1f - (Util.getMillis() - fadeFrom) / (float) FADE_MS;
            if (f <= 0f) {
                stop();
                return;
            }
            this.volume = full * f;
        }
    }
}
