package dev.dratalio.client;

import dev.dratalio.space.Comets;

import net.minecraft.Util;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Client-side comet feel: camera shake for the duration of a server-sent
 *  refusal. */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class CometClient {
    private CometClient() {}

    private static long start = -1;
    private static long durationMs;

    /** Refusal from the server: starts the shake clock for the given number of ticks. */
    public static void refuse(Comets.RefusalPayload p) {
        start = Util.getMillis();
        // One tick is 50 ms, so 100 ticks give a 5000 ms shake.
        durationMs = p.ticks() * 50L;
    }

    /** Shake amplitude at now: fade in fast, then ease out over the last two
     *  seconds. 0 outside the event window. */
    private static float strength() {
        if (start < 0) return 0;
        long t = Util.getMillis() - start;
        // Clearing start when the window ends makes later calls return 0 right away, until the
        // next refusal.
        if (t >= durationMs) { start = -1; return 0; }
        // Grow over 150 ms, then ease out so the shake tails off.
        float in = Math.min(1f, t / 150f);
        // With a 5000 ms window, at t = 4000 the ease-out factor is 0.5, which squares to 0.25;
        // windows shorter than 2000 ms begin below full strength.
        float out = Math.min(1f, (durationMs - t) / 2000f);
        return Math.max(0f, Math.min(in, out * out));
    }

    /** Gusty sinusoidal sway on yaw, pitch and roll plus irregular jolts;
     *  about 4 degrees peak. */
    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        float k = strength();
        if (k <= 0) return;
        // Seconds since the refusal started; every wave below is phased from this, so each shake
        // begins from the same pose.
        double s = (Util.getMillis() - start) / 1000.0;
        double y = Math.sin(s * 2.1) + 0.6 * Math.sin(s * 3.7 + 1.1);
        double p = Math.sin(s * 1.7 + 0.4) + 0.5 * Math.sin(s * 4.3 + 2.0);
        // Sharp one-sided jolts: the phase wanders so the jolts come at
        // irregular intervals, and the high power keeps them short.
        double jolt = Math.pow(Math.max(0, Math.sin(s * 5.3 + Math.sin(s * 1.9) * 2.5)), 16);
        // High-frequency rattle that lives only inside the jolts (multiplied
        // by the gate), so the jolt reads as intense shaking, not a dip.
        double r = Math.sin(s * 41) * 0.6 + Math.sin(s * 67.3 + 0.7) * 0.4;
        // Peak offset is 4 degrees at full strength, scaled down by the fade-in and ease-out.
        float amp = 4f * k;
        event.setYaw(event.getYaw() + amp * (float) (0.55 * y + 0.9 * jolt * r));
        event.setPitch(event.getPitch() + amp * (float) (0.45 * p + 0.7 * jolt * r));
        event.setRoll(event.getRoll() + amp * (float) (0.8 * Math.sin(s * 1.3 + 0.2) + 0.5 * jolt * r));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Leaving the server ends any running shake so it cannot carry over into the next session.
        start = -1;
    }
}
