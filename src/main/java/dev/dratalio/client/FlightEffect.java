/*
 * Plays a timed screen overlay and camera shake for one flight transition at a time. start()
 * records the transition kind, its start time and its length, then closes an open terminal screen.
 * onGui and onCamera read that shared static state every frame. onGui draws the glow and flash
 * while the transition runs, then a fade-out lasting FLASH_MS. onCamera adds a matching shake that
 * ramps during the transition and then decays. A start of -1 means idle, and only onGui's timeout
 * or logout sets that.
 */
package dev.dratalio.client;

import dev.dratalio.client.ui.Draw;
import dev.dratalio.client.ui.Ui;
import dev.dratalio.flight.FlightFxPayload;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Client-side screen and camera effects around ship flight transitions. */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class FlightEffect {
    /**
     * Length of the tail after the transition: the flash fades out over it and the shake decays
     * over it.
     */
    private static final long FLASH_MS = 1500L;

    private static String kind = "";
    /**
     * -1 means no effect is playing, and both render handlers return at once.
     */
    private static long start = -1L;
    private static long durationMs;

    private FlightEffect() {}

    public static void start(FlightFxPayload p) {
        kind = p.kind();
        start = Util.getMillis();
        // Payload ticks are converted at 50 ms per tick, so 40 ticks gives 2000 ms.
        durationMs = p.ticks() * 50L;
        // An open terminal screen is closed first so the effect plays over the world.
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof TerminalScreen) {
            mc.setScreen(null);
        }
    }

    /** Drop any in-flight effect on logout so relogging doesn't replay it. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        start = -1L;
    }

    // ---- the engagement flash (HUD layer) ----

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        if (start < 0) return;
        long t = Util.getMillis() - start;
        // The effect is retired once the fade tail has passed, which also stops onCamera's shake.
        if (t > durationMs + FLASH_MS) {
            start = -1;
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();
        Ui.coverHud(g);
        // With zero ticks, t is never below durationMs, so the transition branch and its division
        // are skipped and only the fade-out runs.
        if (t < durationMs) {
            // k is transition progress from 0 to 1; for takeoff at k = 0.85 the white fill alpha
            // is (0.85 - 0.7) / 0.3 = 0.5.
            float k = (float) t / durationMs;
            switch (kind) {
                case "takeoff" -> {
                    glow(g, w, h, 0.55f * k, 0xFF9A40, true);
                    g.fill(0, 0, w, h, argb(k < 0.7f ? 0f : (k - 0.7f) / 0.3f, 0xFFF4E0));
                }
                case "landing" -> {
                    // The landing glow fades quadratically, so at k = 0.5 it is 0.25 of its start.
                    float fade = (1f - k) * (1f - k);
                    glow(g, w, h, 0.45f * fade, 0xFFB070, false);
                }
                case "entry" -> {
                    glow(g, w, h, 0.4f + 0.6f * k, 0xFF5A20, false);
                    g.fill(0, 0, w, h, argb(k < 0.75f ? 0.12f * k : (k - 0.75f) / 0.25f, 0xFFE8D0));
                }
                default -> {
                    glow(g, w, h, 0.5f * k, 0x6FB4FF, false);
                    g.fill(0, 0, w, h, argb(k < 0.5f ? 0f : (k - 0.5f) / 0.5f, 0xE8F4FF));
                }
            }
        } else if (!"landing".equals(kind)) {
            // after the transition the flash fades back out over FLASH_MS
            float k = (t - durationMs) / (float) FLASH_MS;
            int rgb = "takeoff".equals(kind) ? 0xFFF4E0
                    : "entry".equals(kind) ? 0xFFE8D0
                    : 0xE8F4FF;
            // Alpha falls quadratically, so halfway through the tail (k = 0.5) it is 0.25, which
            // argb rounds to 64 of 255.
            g.fill(0, 0, w, h, argb((1f - k) * (1f - k), rgb));
        }
    }

    // ---- motion: camera shake during and after the transition ----

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        if (start < 0) return;
        long t = Util.getMillis() - start;
        float amp;
        if (t < durationMs) {
            float k = (float) t / durationMs;
            amp = switch (kind) {
                case "takeoff" -> 0.3f + 1.6f * k;
                case "entry" -> 0.6f + 2.2f * k;
                case "landing" -> 0.9f * (1f - k) + 0.15f;
                default -> 0.3f + 0.6f * k;
            };
        } else {
            // Past the tail k clamps to 0, so amp becomes 0 and the shake stops at the check
            // below.
            float k = Math.max(0f, 1f - (t - durationMs) / (float) FLASH_MS);
            // Landing's shake decays cubically from 1.6, and the other kinds decay linearly from
            // 1.0.
            amp = "landing".equals(kind) ? 1.6f * k * k * k : 1.0f * k; // decay
        }
        if (amp <= 0f) return;
        // Sines with unrelated frequencies and phases keep yaw, pitch and roll from moving in
        // lockstep.
        double s = t / 1000.0;
        // multi-frequency shake
        event.setYaw(event.getYaw() + amp * (float) (0.6 * Math.sin(s * 27) + 0.4 * Math.sin(s * 49.3 + 0.9)));
        event.setPitch(event.getPitch() + amp * (float) (0.6 * Math.sin(s * 33.1 + 1.7) + 0.4 * Math.sin(s * 44.7)));
        event.setRoll(event.getRoll() + amp * 0.7f * (float) Math.sin(s * 21.3 + 0.3));
    }

    private static void glow(GuiGraphics g, int w, int h, float strength, int rgb, boolean fromBottom) {
        float c = strength * 0.3f;
        if (fromBottom) Draw.fromBottom(g, w, h, 0.6f, rgb, a -> Draw.stacked(14, c, a));
        else Draw.vignette(g, w, h, 1f, rgb, a -> Draw.stacked(14, c, a));
    }

    private static int argb(float a, int rgb) {
        // Alpha is clamped to 0..1, scaled to 0..255 and placed in the top byte; a = 0.5 gives
        // 128, so 0x80 in the top byte over the given RGB.
        return (Math.round(Math.max(0f, Math.min(1f, a)) * 255f) << 24) | (rgb & 0xffffff);
    }
}
