package dev.dratalio.client;

import dev.dratalio.ClientConfig;
import dev.dratalio.DratalioSounds;
import dev.dratalio.abyss.Voyagers;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * The wake-up scene: a black screen, a few heavy blinks, the camera pulled
 * down toward the ground and slowly rising, and a line of text.
 * 
 * <p>Client-only. {@link #start} turns the screen black right away; the
 * world loads behind it. Once the world has arrived and stayed for
 * {@link #SETTLE_MS}, the scene opens. If the player is moved away or the
 * world changes, the screen closes again and waits to resettle.
 * 
 * <p>Moving, jumping, looking around or using a key mapping starts the
 * release: the effects fade out over {@link #RELEASE} seconds and control
 * returns.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class WakeEffect {

    static final float TOTAL = 3.4f;
    /** Seconds for the effects to fade out once the player acts. */
    static final float RELEASE = 0.6f;
    static final float LOOK = 4f;           // ° of looking around before the world lets go
    static final long SETTLE_MS = 350; // world must load this long before we open
                                       // the eyes (filters entry loading screens)
    static final float GROUND_PITCH = 72f; // how far down the ground search looks

    /** Keyframes: {time (s), openness 0 = closed → 1 = open}. The eyes open
     *  partly, close, open wider, nearly close, then open fully; the long
     *  track adds one more blink at the end. */
    private static final float[][] LIDS = {
            {0.00f, 0f},
            {0.30f, 0f},
            {0.95f, 0.45f},
            {1.10f, 0.42f},
            {1.28f, 0f},
            {1.38f, 0f},
            {1.68f, 0.78f},
            {1.80f, 0.78f},
            {1.92f, 0.12f},
            {2.18f, 1f},
            {2.50f, 1f},
            {2.58f, 0.3f},
            {2.72f, 1f},
    };
    private static final int LIDS_SHORT = 10; // keyframes used without the extra blink

    private enum State { IDLE, CLOSED, RUNNING }

    private static State state = State.IDLE;
    private static int message;
    private static int voyager = -1;
    /** Seconds since the scene opened, advanced by frame time; frozen while paused. */
    private static float time;
    private static long settleSince = -1;
    private static long lastFrame = -1;
    private static boolean threeBlinks;
    /** Seconds since the player first acted, or -1. */
    private static float release = -1f;
    private static float startPitch;
    private static float startYaw;
    private static float groundOffset;
    private static float pace = 1f;
    private static float side = 1f;
    private static float swayPhase;
    private static Level level;
    private static Vec3 lastPos;
    private static WakeSound sound;

    /** Fade-out tail after the scene ends (ticks). */
    private static final int END_TICKS = 24;
    /** Sound fade when the scene is cut short (ticks). */
    private static final int CUT_TICKS = 10;
    /** Extra seconds the scene lasts when it shows a Voyager line. */
    private static final float VOYAGER_HOLD = 2.6f;

    private WakeEffect() {
    }

    /**
     * Arms the scene: the screen goes black now and the world loads behind
     * it; once settled the eyes open on the given wake message.
     */
    public static void start(int message) {
        // When disabled or while the jump scene runs, any pending scene is dropped as well, not
        // just this call.
        if (!ClientConfig.WAKE_UP.get() || JumpEffect.active()) {
            state = State.IDLE; // one scene at a time: the jump owns the screen
            return;
        }
        WakeEffect.message = message;
        // Reset so a plain start after a Voyager start shows the wake message, not a stale line.
        WakeEffect.voyager = -1;
        state = State.CLOSED;
        lastFrame = -1;
        settleSince = -1;
        // Each awakening varies a little: blink count, pace, tilt side and
        // sway phase, all taken from the clock.
        long bits = System.nanoTime();
        // Each draw uses separate bit ranges of the same clock value (bit 0, bits 3 to 10, bit 11,
        // bits 13 to 22), so the choices vary independently of one another.
        threeBlinks = (bits & 1) == 0;
        // Eight bits scaled into 0.92 to 1.08; 0xFF gives 1.08 and 0 gives 0.92, so keyframe times
        // stretch or shrink by up to 8%.
        pace = 0.92f + 0.16f * ((((bits >>> 3) & 0xFF)) / 255f);
        side = ((bits >>> 11) & 1) == 0 ? 1f : -1f;
        // Ten bits mapped onto 0 to 2π; 1023 gives a full turn, 512 about π.
        swayPhase = (float) (((bits >>> 13) & 0x3FF) / 1023.0 * Math.PI * 2);
    }

    /** Starts the scene with a Voyager line instead of a wake message. */
    public static void startVoyager(int index) {
        start(0);
        // start may refuse and leave the state IDLE; the index is only stored when the scene was
        // armed.
        if (state != State.IDLE) voyager = index;
    }

    public static boolean active() {
        return state != State.IDLE;
    }

    private static void stop() {
        state = State.IDLE;
        level = null;
        lastPos = null;
        fadeSound();
    }

    private static void fadeSound() {
        if (sound != null) sound.fade(CUT_TICKS);
        sound = null;
    }

    // Clock and opening follow rendering, not the simulation, so a slow
    // server does not leave the black on screen.
    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre event) {
        if (state == State.IDLE) return;
        final var mc = Minecraft.getInstance();
        final long now = Util.getMillis();
        if (!ClientConfig.WAKE_UP.get() || JumpEffect.active()
                || (mc.player != null && (mc.player.isDeadOrDying() || mc.player.isSpectator()))) {
            stop(); // e.g. a /kill, or the jump screen arriving: no scene,
            return; //        but never leave the black up
        }

        // Has the world actually arrived? No loading screen, a world, and a
        // player.
        final boolean loading = mc.level == null || mc.player == null
                || mc.screen instanceof ReceivingLevelScreen;

        // Moved far away or into another level while running: close the
        // eyes again and wait for the world to settle.
        final boolean displaced = state == State.RUNNING && !loading && lastPos != null
                && mc.player.distanceToSqr(lastPos) > 256; // 16 blocks
        // A new level object also counts as a change even at the same position, because level
        // holds the one seen when the scene opened.
        if (state == State.RUNNING && (loading || mc.level != level || displaced)) {
            state = State.CLOSED;
            settleSince = -1;
            fadeSound();
        }

        if (state == State.CLOSED) {
            if (loading) {
                settleSince = -1;
            } else if (settleSince < 0) {
                // The first settled frame only records the time; the scene opens SETTLE_MS later,
                // and any loading frame in between restarts the wait.
                settleSince = now;
            } else if (now - settleSince >= SETTLE_MS) {
                state = State.RUNNING;
                level = mc.level;
                time = 0f;
                release = -1f;
                // The view starts pulled down toward the ground from
                // wherever the player is looking.
                startPitch = mc.player.getXRot();
                startYaw = mc.player.getYRot();
                // Pitch grows downward, so looking straight ahead (0°) gives an offset of 72°;
                // looking at 80° already gives 0, and the view is never pulled up.
                groundOffset = Math.max(0f, GROUND_PITCH - startPitch);
                lastPos = mc.player.position();
                lastFrame = now;
                // A sound left from a previous RUNNING spell is faded before a new one starts, so
                // two wake sounds never overlap.
                fadeSound(); // fade any sound left from an earlier opening
                sound = new WakeSound();
                mc.getSoundManager().play(sound);
            }
            return;
        }

        // RUNNING: frame-rate independent clock, capped per frame, frozen
        // while paused.
        final float ft = Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;
        // The position is refreshed every frame, so displacement means a jump of more than 16
        // blocks within one frame, as from a teleport, not walking.
        lastPos = mc.player.position();
        // The clock and release are left untouched while paused, but lastFrame was already updated
        // so the pause time is not added on resume.
        if (mc.isPaused()) return;

        // Moving, strafing, jumping or looking around past LOOK degrees
        // starts the release.
        final Input in = mc.player.input;
        // Yaw is wrapped so turning from 179° to -179° counts as 2°, not 358°; pitch needs no wrap
        // since it stays within ±90.
        float lookDelta = Math.max(Math.abs(wrap(mc.player.getYRot() - startYaw)),
                Math.abs(mc.player.getXRot() - startPitch));
        if ((in != null && (in.forwardImpulse != 0 || in.leftImpulse != 0 || in.jumping))
                || lookDelta > LOOK) {
            act();
        }

        time += ft;
        if (release >= 0f) release += ft;

        // Either a finished scene or a finished release ends it; a release started at any time
        // ends the scene RELEASE seconds later.
        if (time >= TOTAL + hold() || release >= RELEASE) {
            state = State.IDLE;
            level = null;
            if (sound != null) sound.fade(END_TICKS);
            sound = null;
        }
    }

    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        if (state == State.RUNNING) act();
    }

    private static void act() {
        if (release < 0f) release = 0f;
    }

    /** How much of the scene's effect is still in force, 1 → 0 over the release. */
    private static float weight() {
        return release < 0f ? 1f : 1f - smooth(0f, RELEASE, release);
    }

    private static float wrap(float degrees) {
        float d = degrees % 360f;
        // Maps any angle into -180 to 180; 350 gives -10 and -190 gives 170.
        if (d >= 180f) d -= 360f;
        else if (d < -180f) d += 360f;
        return d;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        stop(); // never leave the black up across a disconnect
    }

    /** The wake sound, faded out when the scene ends. */
    private static final class WakeSound extends AbstractTickableSoundInstance {
        private int fadeTicks;
        private int fadeLeft = -1; // -1 = playing; else the fade-out countdown

        WakeSound() {
            super(DratalioSounds.WAKE_UP.get(), SoundSource.AMBIENT,
                    SoundInstance.createUnseededRandom());
            this.looping = false;
            this.delay = 0;
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.x = 0;
            this.y = 0;
            this.z = 0;
            this.volume = 1f;
        }

        /** Starts a fade of the given length. A running fade is only
         *  replaced by a shorter one, never lengthened. */
        void fade(int ticks) {
            // A fade already under way is kept when the new request is as long or longer, so a
            // 24-tick end fade asked after a 10-tick cut fade leaves the 10-tick one running.
            if (fadeLeft >= 0 && fadeLeft <= ticks) return;
            fadeLeft = ticks;
            fadeTicks = ticks;
        }

        @Override
        public void tick() {
            if (fadeLeft < 0) return;
            // The zero check comes before the decrement, so the sound stops one tick after the
            // volume reaches 0.
            if (fadeLeft == 0) {
                stop();
                return;
            }
            fadeLeft--;
            // Volume eases from 1 to 0 as the countdown runs down; with fadeTicks 10, after 5
            // ticks volume is smooth(0.5), which is 0.5.
            volume = smooth(0f, 1f, fadeLeft / (float) fadeTicks);
        }
    }

    // ---- Pure curves: no Minecraft types.

    static float clamp(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    static float smooth(float a, float b, float x) {
        // Takes a at 0 and b at 1, clamped; the caller must pass a different a and b, or this
        // divides by zero.
        float t = clamp((x - a) / (b - a));
        return t * t * (3f - 2f * t);
    }

    /** Openness of the eyes at {@code t} seconds: the keyframe track,
     *  smoothstepped between keyframes. */
    static float openness(float t, float pace, boolean threeBlinks) {
        // With LIDS_SHORT, the track ends on the 2.18 s keyframe at full openness, leaving out the
        // last blink.
        int n = threeBlinks ? LIDS.length : LIDS_SHORT;
        float prevT = LIDS[0][0] * pace, prevO = LIDS[0][1];
        for (int i = 1; i < n; i++) {
            float kt = LIDS[i][0] * pace, ko = LIDS[i][1];
            // Between two keyframes the openness is eased with smoothstep; before the first
            // keyframe it returns its value, and past the last it holds the final one.
            if (t < kt) return prevO + (ko - prevO) * smooth(prevT, kt, t);
            prevT = kt;
            prevO = ko;
        }
        return prevO;
    }

    /** 1 = looking down at the ground → 0 = back to the player's own view. */
    static float lying(float t) {
        return 1f - smooth(0.85f, 2.55f, t);
    }

    /** Roll in degrees (signed): a side tilt that fades out, plus a small
     *  decaying sway. */
    static float roll(float t, float side, float phase) {
        float tilt = 11f * side * (1f - smooth(0.7f, 2.7f, t));
        float sway = 2.2f * (float) Math.exp(-t) * (float) Math.sin(3.455751918948773 * t + phase);
        return tilt + sway * (1f - smooth(2.4f, 3.2f, t));
    }

    /** Slow yaw drift in degrees, fading out. */
    static float yaw(float t, float phase) {
        return 3f * (1f - smooth(0.6f, 3f, t)) * (float) Math.sin(0.8 * t + phase);
    }

    /** Opacity of the dark haze, decaying. */
    static float haze(float t) {
        return 0.45f * (1f - smooth(0.3f, 2.3f, t));
    }

    /** Extra seconds the scene lasts: only when showing a Voyager line. */
    private static float hold() {
        return voyager >= 0 ? VOYAGER_HOLD : 0f;
    }

    /** How much of the voyager's line is on screen, with the hold inside. */
    private static float heldText(float t) {
        return smooth(0.85f, 1.35f, t) * (1f - smooth(5.35f, 5.95f, t));
    }

    /** Text opacity: clean in, held, clean out. */
    static float text(float t) {
        return smooth(0.85f, 1.35f, t) * (1f - smooth(2.75f, 3.35f, t));
    }

    // ---- Rendering

    // The whole HUD is hidden while the scene is active.
    @SubscribeEvent
    public static void onGuiLayer(RenderGuiLayerEvent.Pre event) {
        // Every HUD layer is cancelled, while CLOSED too, so only the black screen or the scene
        // shows.
        if (state != State.IDLE) event.setCanceled(true);
    }

    /** Draws the scene: haze, eyelids, line of text. Runs last so it covers
     *  the other GUI overlays. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onGui(RenderGuiEvent.Post event) {
        if (state == State.IDLE) return;
        var mc = Minecraft.getInstance();
        var g = event.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();

        if (state == State.CLOSED) {
            g.fill(0, 0, w, h, 0xFF000000);
            return;
        }

        // From here on, everything fades with the release.
        float k = weight();

        // A translucent black veil over the world.
        float hz = haze(time) * k;
        if (hz > 0.004f) g.fill(0, 0, w, h, argb(hz, 0x000000));

        // The lids blink over the haze.
        lids(g, w, h, 1f - (1f - openness(time, pace, threeBlinks)) * k);

        float a = (voyager >= 0 ? heldText(time) : text(time)) * k;
        // Anything under 4 of 255 alpha is skipped.
        if (a * 255f < 4f) return; // too faint to draw

        if (voyager >= 0) {
            voyagerLine(g, mc, w, h, a);
            return;
        }

        Component line = Component.translatable("wake.dratalio.message." + message);
        // The line is scaled to fit from side to side, since translations differ in length.
        int scale = mc.font.width(line) * 2 <= w - 40 ? 2 : 1;

        g.pose().pushPose();
        // The line's centre sits at mid-screen: the vertical offset is half the 8-pixel font
        // height times the scale.
        g.pose().translate(w / 2, h / 2 - 4 * scale, 0);
        g.pose().scale(scale, scale, 1);
        g.drawString(mc.font, line, -mc.font.width(line) / 2, 0,
                argb(a, 0xE8E2D2), true);
        g.pose().popPose();
    }

    /** The Voyager's line: speaker prefix and words revealed over time,
     *  at double size when it fits. */
    private static void voyagerLine(GuiGraphics g,
            Minecraft mc, int w, int h, float a) {
        String prefix = Component.translatable("voyager.dratalio.speaker").getString() + " : ";
        String full = prefix + Component.translatable(Voyagers.key(voyager)).getString();
        int color = Voyagers.color(voyager);

        // At double size the line may wrap to at most two lines; otherwise
        // fall back to normal size.
        var lines = VoyagerScene.wrap(mc.font, full, (w - 40) / 2);
        int scale = 2;
        if (lines.size() > 2) {
            scale = 1;
            lines = VoyagerScene.wrap(mc.font, full, w - 40);
        }
        // The words start appearing when the text fades in; the voice plays
        // while they are still being revealed and the player has not acted.
        int shown = VoyagerScene.revealed(prefix, full, (time - 0.85f) * 20f);
        if (shown < full.length() && release < 0f) VoyagerScene.voice(voyager);

        int lh = VoyagerScene.LINE * scale;
        VoyagerScene.drawLines(g, mc.font, lines, shown, w / 2, h / 2 - lines.size() * lh / 2, scale,
                color, a, false);
    }

    /**
     * Paints the lids as plain fills and gradients: a solid black band from
     * each screen edge plus a soft gradient edge.
     */
    private static void lids(GuiGraphics g, int w, int h, float open) {
        // Skips drawing when the lids are at least 99.9% open, where the cover would round to
        // nothing.
        if (open >= 0.999f) return;
        int edge = Math.max(4, h * 18 / 100); // soft edge: 18% of the height, at least 4
        // Each lid covers up to half the screen plus the soft edge, so the
        // solid parts meet in the middle when fully closed.
        int cover = Math.round((1f - open) * (h / 2f + edge));
        // Solid goes negative while the lids are mostly open; only the gradient is drawn then,
        // starting at the screen edge.
        int solid = cover - edge;
        if (solid > 0) {
            g.fill(0, 0, w, solid, 0xFF000000);
            g.fill(0, h - solid, w, h, 0xFF000000);
        }
        // Top lid: opaque at the solid part, clear at its edge.
        g.fillGradient(0, Math.max(0, solid), w, cover, 0xFF000000, 0x00000000);
        // Bottom lid: the same gradient, mirrored.
        g.fillGradient(0, h - cover, w, h - Math.max(0, solid), 0x00000000, 0xFF000000);
    }

    private static int argb(float a, int rgb) {
        // Alpha is rounded and clamped into 0 to 255, so 0.5 gives 128 and values outside 0 to 1
        // cannot spill into the colour bits.
        return Math.max(0, Math.min(255, Math.round(a * 255f))) << 24 | rgb & 0xFFFFFF;
    }

    // ---- Camera: only the view angles move, the player's rotation is untouched.

    /** Pitches the view down toward the ground, then lets it rise back,
     *  with a slight yaw drift and roll. While closed, the view is held
     *  looking down. */
    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        if (state == State.IDLE) return;

        boolean running = state == State.RUNNING;
        float t = running ? time : 0f;
        float k = running ? weight() : 1f;

        float pitch = event.getPitch();
        // While closed there is no stored start pitch yet, so the offset is taken from the live
        // pitch each frame and the view is held at GROUND_PITCH.
        float down = running ? groundOffset : Math.max(0f, GROUND_PITCH - pitch);
        // Clamped to the vanilla pitch range so the added offset cannot flip the view past
        // straight down.
        event.setPitch(Math.max(-90f, Math.min(90f, pitch + down * lying(t) * k)));
        event.setYaw(event.getYaw() + yaw(t, swayPhase) * k);
        event.setRoll(event.getRoll() + roll(t, side, swayPhase) * k);
    }
}
