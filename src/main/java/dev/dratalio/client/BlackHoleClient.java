package dev.dratalio.client;

import dev.dratalio.client.ui.Draw;
import dev.dratalio.client.ui.Ui;
import dev.dratalio.quantum.BlackHole;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client effects near a black hole: camera shake, a low looping rumble and a pulsing vignette
 * that grow with proximity, and a fade to white, then to black, when the horizon is crossed.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class BlackHoleClient {

    /** Distance, in star radii, at which the effects start. */
    private static final double NEAR = 9.0;
    /** End of the fade to white (ms after the horizon). */
    private static final long WHITE_IN = 1200;
    /** White holds until here. */
    private static final long WHITE_END = 2200;
    /** End of the fade from white to black. */
    private static final long BLACK_IN = 4200;
    /** Black holds until here, then fades out. */
    private static final long BLACK_END = 7000;
    /**
     * Wall-clock start of the horizon sequence in ms; -1 means none is playing.
     */
    private static long horizonStart = -1;
    private static long horizonMs;
    private static Rumble rumble;

    private BlackHoleClient() {
    }

    public static void horizon(BlackHole.HorizonPayload p) {
        horizonStart = Util.getMillis();
        // Lasts at least 1 s past BLACK_END so the fade out always has time; a payload of 200
        // ticks gives 10000 ms.
        horizonMs = Math.max(BLACK_END + 1000, p.ticks() * 50L);
    }

    private static long horizonTime() {
        if (horizonStart < 0) {
            return -1;
        }
        long t = Util.getMillis() - horizonStart;
        if (t > horizonMs) {
            // Ends the sequence once its length has passed; later calls return -1 without
            // re-reading the clock.
            horizonStart = -1;
            return -1;
        }
        return t;
    }

    /** Whether the horizon sequence is playing. */
    public static boolean covering() {
        return horizonTime() >= 0;
    }

    /** 0 far away … 1 at one star radius, from the viewer's position in its current system. */
    static float proximity() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return 0f;
        }
        StarSystemDef here = Planets.systemBySpace(mc.level.dimension());
        FlightClient.Pose pose = FlightClient.pose();
        if (pose != null) {
            here = pose.system();
        }
        if (here == null || !here.blackHole()) {
            return 0f;
        }
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 eye = pose != null ? pose.eye(cam) : cam;
        // Distance in star radii. A zero radius gives infinity or NaN, which the check below turns
        // into no effect.
        double r = eye.distanceTo(here.starPos()) / here.starRadius();
        if (!Double.isFinite(r)) {
            return 0f;
        }
        // Linear from 0 at 9 radii to 1 at 1 radius; e.g. 5 radii gives 0.5. Clamped outside that
        // range.
        return (float) Math.max(0, Math.min(1, (NEAR - r) / (NEAR - 1)));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        horizonStart = -1;
        if (rumble != null) {
            // Lets the sound fade out on its own tick instead of cutting it off.
            rumble.end();
        }
        rumble = null;
    }

    /** Camera shake growing with proximity, plus a jolt right after the horizon is crossed. */
    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        float k = proximity();
        long ht = horizonTime();
        // Jolt strength falls from 1 to 0 over the first WHITE_END ms after the horizon.
        float hit = ht >= 0 && ht < WHITE_END ? 1f - ht / (float) WHITE_END : 0f;
        if (k <= 0f && hit <= 0f) {
            return;
        }
        double s = Util.getMillis() / 1000.0;
        float amp = k * k * 1.6f + hit * 3.0f; // degrees
        float sway = k * k * k * 7.0f;         // slow roll sway close in
        // Two sines with unrelated frequencies per axis so the shake does not repeat visibly.
        event.setYaw(event.getYaw() + amp * (float) (0.55 * Math.sin(s * 23.0) + 0.45 * Math.sin(s * 37.3 + 1.1)));
        event.setPitch(event.getPitch() + amp * (float) (0.55 * Math.sin(s * 19.7 + 2.0) + 0.45 * Math.sin(s * 41.9)));
        event.setRoll(event.getRoll() + sway * (float) Math.sin(s * 0.45)
                + amp * 0.6f * (float) Math.sin(s * 15.1));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        float k = proximity();
        // A new rumble starts only when none is playing; a stopped one is replaced, which avoids
        // stacking loops. Not started during the horizon sequence.
        if (k > 0.02f && !covering() && (rumble == null || rumble.isStopped())) {
            SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(
                    ResourceLocation.withDefaultNamespace("ambient.basalt_deltas.loop"));
            if (sound != null) {
                rumble = new Rumble(sound);
                Minecraft.getInstance().getSoundManager().play(rumble);
            }
        }
    }

    /** Pulsing vignette near the black hole, then the white and black horizon fade. */
    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();
        float k = proximity();
        if (k > 0f || horizonTime() >= 0) {
            Ui.coverHud(g);
        }

        if (k > 0f) {
            double s = Util.getMillis() / 1000.0;
            float beat = 0.85f + 0.15f * (float) Math.sin(s * 1.7);
            float c = k * k * beat * 0.5f;
            Draw.vignette(g, w, h, 0.6f, 0, x -> Draw.stacked(12, c, x));
        }

        long t = horizonTime();
        if (t < 0) {
            return;
        }

        int color;
        if (t < WHITE_IN) {
            float f = t / (float) WHITE_IN;
            color = argb(f * f, 0xFFFFFF);
        } else if (t < WHITE_END) {
            color = 0xFFFFFFFF;
        } else if (t < BLACK_IN) {
            // white darkens to black
            float f = (t - WHITE_END) / (float) (BLACK_IN - WHITE_END);
            // Squared so the white darkens quickly at first: halfway through, c is about 64.
            int c = Math.round(255f * (1f - f) * (1f - f));
            color = 0xFF000000 | c << 16 | c << 8 | c;
        } else if (t < BLACK_END) {
            color = 0xFF000000;
        } else {
            // Fades from 1 at BLACK_END to 0 when the sequence ends.
            float f = 1f - (t - BLACK_END) / (float) (horizonMs - BLACK_END);
            color = argb(f, 0);
        }
        g.fill(0, 0, w, h, color);
    }

    /** A solid rgb at the given alpha, as a GuiGraphics color. */
    private static int argb(float a, int rgb) {
        // Alpha is clamped to 0..1 so out-of-range fades cannot wrap into the colour bits.
        return Math.round(Math.max(0f, Math.min(1f, a)) * 255) << 24 | (rgb & 0xFFFFFF);
    }

    /** A low looping tone whose volume and pitch rise with proximity. */
    private static final class Rumble extends AbstractTickableSoundInstance {
        private boolean ending;

        Rumble(SoundEvent sound) {
            super(sound, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            // Relative with no attenuation: plays at the listener at a fixed level wherever the
            // player is.
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            this.x = this.y = this.z = 0;
            this.volume = 0.01f;
            this.pitch = 0.5f;
        }

        void end() {
            ending = true;
        }

        @Override
        public void tick() {
            float k = ending ? 0f : proximity();
            long ht = horizonTime();
            if (ht >= WHITE_END && ht < BLACK_END) {
                k = 0f; // silent while the screen is held white or black
            }
            float target = k * k * 0.9f;
            // Eases 8% of the way to the target each tick, so volume changes smoothly instead of
            // stepping.
            volume += (target - volume) * 0.08f;
            pitch = 0.5f + 0.15f * k;
            if (k <= 0f && volume < 0.01f) {
                // Stops only once silent and out of range, so the loop never cuts off while still
                // audible.
                stop();
            }
        }
    }
}
