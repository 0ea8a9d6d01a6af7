package dev.dratalio.client;

import dev.dratalio.client.ui.Ui;
import dev.dratalio.jump.JumpEffectPayload;
import dev.dratalio.space.Planets;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * The client side of a jump: the charge card, the warp state handed to the
 * renderers, the travel readout and the camera shake.
 *
 * <p>The whole sequence is keyed off a client-clock start time and re-derived
 * every frame from real elapsed time; the server's tick counts are converted to
 * milliseconds once, at the start.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class JumpEffect {

    private JumpEffect() {}

    /** The warp starts this long before the charge ends. */
    static final long ENTRY_LEAD = 1_100;
    /** Length of the warp's ease-in. */
    static final long ENTRY_MS = 1_700;
    /** Length of the exit fade. */
    static final long EXIT_MS = 1_000;
    /** How long the new level has to be showing before the exit begins. */
    static final long SETTLE_MS = 400;
    /**
     * Backstop: the exit begins this long after the travel time has run out,
     * even if no new level has shown up.
     */
    static final long ABORT_MS = 20_000;

    /** Warp advance per second at full stretch. */
    static final double SPEED = 2_600.0;
    static final double SHUTTER = 0.025;
    /** Seconds between turbulence beats. */
    static final double BEAT = 1.3;

    /** Warp state for the current frame. */
    public record Beyond(
            // 0 before the warp, easing to 1
            float stretch,
            // cover over the scene, 0 none -> 1 full
            float opacity,
            // light level, set by the destination's darkness class
            float light,
            // how far the destination has resolved, 0 -> 1
            float destination,
            // glow behind, fading over the travel in a dark destination
            float rear,
            // how hard the ship is shaking, 0 none -> 1 hard
            float turbulence,
            // a passing body as {angle, range, depth, width}, or null
            float[] mass,
            // accumulated warp advance, scaled by the stretch
            float phase,
            // warp advance this frame
            float frameAdvance,
            // per-jump seed, never 0
            int seed,
            // flight direction
            Vec3 heading) {}

    private static long start = -1;
    /** Client time the exit began, or -1 while charging/travelling. */
    private static long exitStart = -1;
    /** Client time the new level first showed, or -1 not yet. */
    private static long arrivedAt = -1;
    /** Client time of the last advanced frame, to spot a paused gap. */
    private static long lastFrame = -1;
    private static long chargeMs, travelMs;
    private static float lightYears;
    private static String target = "";
    /** The destination's darkness class. */
    private static int dark;
    private static int seed;
    private static Vec3 heading = new Vec3(1, 0, 0);
    /** The level current when the jump started — "arrived" is this changing. */
    private static Level startLevel;
    private static double phase;
    private static Beyond current;

    // -------------------------------------------------------------------------

    /** Starts the effect for a jump, or ends the running one on a cancel. */
    public static void start(JumpEffectPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (p.cancelled()) {
            // A cancel does nothing when no jump is running or the exit has already started.
            if (start >= 0 && exitStart < 0) {
                long now = Util.getMillis();
                // Before the warp has begun there is nothing to fade out of,
                // so drop the effect outright; otherwise play the exit.
                if (now - start < chargeMs - ENTRY_LEAD) {
                    start = -1;
                    return;
                }
                exitStart = now;
            }
            return;
        }

        start = Util.getMillis();
        lastFrame = -1;
        arrivedAt = -1;
        exitStart = -1;
        // Server ticks to real milliseconds.
        chargeMs = p.chargeTicks() * 50L;
        // At least 1 ms, so the divisions by travelMs never divide by zero.
        travelMs = Math.max(1, p.travelTicks() * 50L);
        lightYears = p.lightYears();
        target = p.target();
        dark = p.dark();
        // A seed that cannot be 0, varied per jump.
        seed = 1 + Math.floorMod(start, 89);
        Vec3 h = new Vec3(p.hx(), p.hy(), p.hz());
        // A near-zero heading can't be normalised, so it falls back to +X.
        heading = h.lengthSqr() > 1.0e-8 ? h.normalize() : new Vec3(1, 0, 0);
        startLevel = mc.level;
        phase = 0;
        current = null;
        // Set up the cloud and prefetch the destination system now, while the
        // jump is still charging.
        BeyondSpace.begin(new Vec3(p.cx(), p.cy(), p.cz()), p.radius());
        SpaceRenderer.prefetch(Planets.systemById(p.system()).orElse(null));

        // Close the terminal so the effect is not drawn under it.
        if (mc.screen instanceof TerminalScreen) {
            mc.setScreen(null);
        }
    }

    public static boolean active() {
        return start >= 0;
    }

    /** The current warp state, or {@code null} when none is showing. */
    public static Beyond beyond() {
        return current;
    }

    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre event) {
        if (start < 0) {
            current = null;
            return;
        }
        long now = Util.getMillis();
        Minecraft mc = Minecraft.getInstance();
        // While paused, push every timestamp on by the gap so the effect holds.
        if (mc.isPaused() && lastFrame >= 0) {
            // Shifting every live timestamp by the paused gap keeps t, the settle wait and the
            // exit fade where they were when the pause began.
            long paused = now - lastFrame;
            start += paused;
            if (exitStart >= 0) exitStart += paused;
            if (arrivedAt >= 0) arrivedAt += paused;
            lastFrame = now;
            return;
        }

        long t = now - start;
        // Once the travel time has run out, exit after the new level has been
        // showing for SETTLE_MS, or after ABORT_MS regardless.
        if (exitStart < 0 && t >= chargeMs + travelMs) {
            // Counts as arrived only when a level other than the starting one is loaded and the
            // loading screen has closed.
            boolean arrived = mc.level != null && mc.level != startLevel
                    && !(mc.screen instanceof ReceivingLevelScreen);
            if (arrived && arrivedAt < 0) arrivedAt = now;

            // Exit starts once the new level has been showing for SETTLE_MS, or at the ABORT_MS
            // backstop if the level never changes.
            if ((arrivedAt >= 0 && now - arrivedAt >= SETTLE_MS)
                    || t >= chargeMs + travelMs + ABORT_MS) {
                exitStart = now;
            }
        }
        if (exitStart >= 0 && now - exitStart >= EXIT_MS) {
            start = -1;
            current = null;
            return;
        }

        // Upload prefetched data here, on the render thread.
        SpaceRenderer.uploadPrefetched();

        // seconds, capped so a single stall can't advance the warp far on one
        // frame.
        float dt = lastFrame < 0 ? 0f : Math.min(0.25f, (now - lastFrame) / 1000f);
        lastFrame = now;
        // exitT is passed relative to start so state() can compare it with t directly; -1 means no
        // exit yet.
        current = state(t, exitStart < 0 ? -1 : exitStart - start, dt);
    }

    private static Beyond state(long t, long exitT, float dt) {
        // Entry: 0 at ENTRY_LEAD before the charge ends -> 1 ENTRY_MS later.
        float e = clamp((t - (chargeMs - ENTRY_LEAD)) / (float) ENTRY_MS);
        // Before the warp begins there is no state, so beyond() returns null and nothing is drawn.
        if (e <= 0) return null;
        float stretch = e * e * (3 - 2 * e); // smoothstep

        float opacity = smooth(0.35f, 0.80f, e);

        // k across the travel. Darkness class 1 dims over it, class 2 brightens
        // out of the dark, anything else stays lit.
        float k = clamp((t - chargeMs) / (float) travelMs);
        float light = dark == 1 ? 1 - 0.94f * smooth(0, 0.92f, k)
                : dark == 2 ? 0.06f + 0.94f * smooth(0.08f, 1, k) : 1;

        float destination = dark == 1 ? 0 : smooth(0.55f, 1, k);

        // In a dark destination the rear glow fades quadratically, from 1 at the end of the charge
        // to 0 on arrival.
        float rear = dark == 1 ? (1 - k) * (1 - k) : 0;

        // Turbulence and passing bodies only once the charge has ended.
        double s = (t - chargeMs) / 1000.0;
        float turb = t >= chargeMs ? turbulence(s) : 0;
        float[] mass = t >= chargeMs ? mass(s) : null;

        if (exitT >= 0 && t >= exitT) {
            float x = clamp((t - exitT) / (float) EXIT_MS);
            stretch *= 1 - smooth(0, 0.6f, x);
            opacity *= 1 - smooth(0.3f, 1, x);
            // During the exit the turbulence starts at full and falls linearly to 0 over the fade.
            turb = Math.max(turb, 1 - x);
        }

        // Keep the phase bounded.
        phase += SPEED * stretch * dt;
        // The phase wraps at 1e6 to keep float precision in what the renderers receive.
        if (phase > 1.0e6) phase -= 1.0e6;
        return new Beyond(stretch, opacity, light, destination, rear, turb,
                mass, (float) phase,
                (float) (SPEED * stretch * Math.max(dt, 1.0 / 240.0)),
                seed, heading);
    }

    // -------------------------------------------------------------------------

    /** Integer hash -> [0,1]. */
    private static float hash(int x, int seed) {
        // Multiplies by large odd constants and xor-shifts, then keeps 24 bits, which a float
        // holds exactly in [0,1].
        int h = x * 374761393 + seed * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return (((h ^ (h >>> 16)) & 0xFFFFFF) / 16777215f);
    }

    /** Per-jump hashed value in [0,1], salted off the jump's seed. */
    private static float h(int i, int k) {
        return hash(i, seed + k);
    }

    /**
     * How hard the ship is shaking, 0..1: a sum of hashed beats around
     * {@code s} seconds into the travel.
     */
    static float turbulence(double s) {
        double v = 0;
        int i0 = (int) Math.floor(s / BEAT);
        // Sums beats from two before to one after the current beat, enough for the decay tails and
        // the rise into the next beat to be counted.
        for (int i = i0 - 2; i <= i0 + 1; i++) {
            // Each beat is jittered within its slot by a hashed fraction of BEAT, so the beats
            // never fall on a regular grid.
            double ti = (i + h(i, 0)) * BEAT;
            double a = 0.30 + 0.70 * h(i, 1);
            double x = s - ti;
            // Sharp rise before each beat, slower decay after it.
            v += a * (x < 0 ? Math.exp(-(x / 0.05) * (x / 0.05)) : Math.exp(-x / 0.35));
        }
        // Overlapping beats can sum past 1, so the total is clamped to 0..1.
        return clamp((float) v);
    }

    /** True for a body beat with no other body in the four beats before it. */
    private static boolean massy(int i) {
        if (!massBase(i)) return false;
        // Spaces the bodies out: a candidate beat is dropped if any of the four beats before it is
        // also a candidate, so at most one body shows in five beats.
        for (int d = 1; d <= 4; d++) if (massBase(i - d)) return false;
        return true;
    }

    private static boolean massBase(int i) {
        // Beat 0 and below never carry a body; i can go negative because mass() scans from one
        // beat before the current one.
        return i >= 1 && h(i, 2) < 0.30f && h(i, 1) >= 0.35f;
    }

    /**
     * The first body in view over the next few beats, as {angle, range, depth,
     * width}, or {@code null}.
     */
    static float[] mass(double s) {
        int i0 = (int) Math.floor(s / BEAT);
        for (int i = i0 - 1; i <= i0 + 4; i++) {
            if (!massy(i)) continue;
            double ti = (i + h(i, 0)) * BEAT;
            // Skips a body whose beat falls within the last 400 ms of travel, so none is still
            // passing at arrival; ti is in seconds and travelMs in milliseconds.
            if (ti * 1000 > travelMs - 400.0) continue;      // too close to arrival
            double w = 150 + 350 * h(i, 5);
            double v = 450 + 350 * h(i, 6);
            // Skips a body whose approach would already have begun near the start of travel: at
            // speed v it covers the 1400 it travels from in 1400 / v seconds, so it must appear at
            // least 0.2 s in.
            if (ti - 1400 / v < 0.2) continue;               // would already be close at the start
            double z = v * (ti - s);
            // Reports the body only while it is within range: from 1400 ahead until it has passed
            // its own width plus 150 behind.
            if (z <= -w - 150 || z >= 1400) continue;
            return new float[] { (float) (h(i, 3) * Math.PI * 2),
                    (float) (40 + 70 * h(i, 4)), (float) z, (float) w };
        }
        return null;
    }

    private static float clamp(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    private static float smooth(float a, float b, float x) {
        float t = clamp((x - a) / (b - a));
        return t * t * (3 - 2 * t);
    }

    // -------------------------------------------------------------------------

    /** Hides the HUD layers while a jump plays. */
    @SubscribeEvent
    public static void onGuiLayer(RenderGuiLayerEvent.Pre event) {
        // Cancels every HUD layer while a jump is running, including during the exit.
        if (start >= 0) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the effect on logout so it doesn't carry over to the next session and drops the
        // reference to the old level.
        start = -1;
        current = null;
        startLevel = null;
    }

    /**
     * Draws the charge progress, then the speed, distance left and time to
     * arrival during the travel.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onGui(RenderGuiEvent.Post event) {
        if (start < 0 || exitStart >= 0) return;

        long t = Util.getMillis() - start;
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();

        if (t < chargeMs) {
            float k = t / (float) chargeMs;
            String label = Component.translatable("terminal.dratalio.fx.charging",
                    Math.round(k * 100)).getString();
            Ui.titleCentered(g, mc.font, label, w / 2, h / 2 + 30, 0xFFF0A43A);
            Ui.segments(g, w / 2 - 19, h / 2 + 42, k);
            return;
        }

        float k = Math.min(1, (t - chargeMs) / (float) travelMs);
        // Average speed over the leg in c, ramped up over the first 35% of it.
        double effective = lightYears * (365.25 * 86_400.0) / (travelMs / 1000.0);
        // The cube of k / 0.35 ramps from 1 c to the full value, which it reaches at 35% of the
        // travel.
        double c = 1 + (effective - 1) * Math.pow(Math.min(1, k / 0.35), 3);
        // A negative light-year count is shown as unknown.
        String speed = lightYears < 0 ? "??? c"
                : c < 1_000 ? String.format("%.2f c", c) : String.format("%.2e c", c);
        // Rounds up to whole seconds, so the readout shows 0:00 only once the travel time has
        // fully run out.
        long left = Math.max(0, (chargeMs + travelMs - t + 999) / 1000);

        // Kept at the top so the centre of the screen stays clear.
        int x = w / 2, y = 14;
        Ui.titleCentered(g, mc.font,
                Component.translatable("terminal.dratalio.fx.translight").getString(),
                x, y, 0xFFF0A43A);
        g.drawCenteredString(mc.font, speed, x, y + 12, 0xFFE8E2D2);
        g.drawCenteredString(mc.font, Component.translatable(
                        "terminal.dratalio.fx.remaining",
                        lightYears < 0 ? "???" : String.format("%.1f", lightYears * (1 - k)), target)
                .getString(), x, y + 24, 0xFF8E95A1);

        String eta = String.format("%d:%02d", left / 60, left % 60);
        g.drawCenteredString(mc.font, Component.translatable("terminal.dratalio.fx.arrive", eta).getString(),
                x, h - 40, 0xFFF0A43A);
    }

    // -------------------------------------------------------------------------

    /**
     * The camera shake:
     * <ul>
     *   <li>charging — building with the charge;</li>
     *   <li>travel — following {@link #turbulence(double)};</li>
     *   <li>exit — decaying over the exit, with a short pitch impulse.</li>
     * </ul>
     */
    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        if (start < 0) return;
        long now = Util.getMillis();
        long t = now - start;
        double s = t / 1000.0;

        float amp, pitchOff = 0;
        if (exitStart >= 0) {
            // The exit rides the same clock as the fade.
            float x = (now - exitStart) / 1000f;
            if (x >= 1) return;
            amp = 2f * (1 - x) * (1 - x);
            // A pitch impulse peaks 60 ms into the exit.
            float q = (x - 0.06f) / 0.10f;
            pitchOff = 1.4f * (float) Math.exp(-q * q);
        } else if (t < chargeMs) {
            float k = t / (float) chargeMs;
            amp = 0.15f + 1.4f * k * k;
        } else {
            amp = 0.3f + 1.5f * turbulence((t - chargeMs) / 1000.0);
        }
        // A kick around the moment the charge ends.
        double p = (t - chargeMs) / 1000.0;
        // A Gaussian centred 50 ms after the charge ends and outside -0.4..0.8 s it is zeroed
        // rather than computed.
        float kick = p > -0.4 && p < 0.8
                ? (float) Math.exp(-((p - 0.05) / 0.12) * ((p - 0.05) / 0.12)) : 0;
        amp += 1.2f * kick;
        pitchOff -= 1.6f * kick;

        // Slow roll sway during the travel.
        float sway = t >= chargeMs && exitStart < 0
                ? 0.6f * (float) Math.sin(s * 0.9) : 0;

        // Inharmonic frequencies, so the shake does not settle into one tone.
        event.setYaw(event.getYaw() + amp * (float) (0.6 * Math.sin(s * 29.0) + 0.4 * Math.sin(s * 53.7 + 1.1)));
        event.setPitch(event.getPitch() + amp * (float) (0.6 * Math.sin(s * 31.3 + 2.0) + 0.4 * Math.sin(s * 47.1)) + pitchOff);
        event.setRoll(event.getRoll() + amp * 0.8f * (float) Math.sin(s * 23.9 + 0.7) + sway);
    }
}
