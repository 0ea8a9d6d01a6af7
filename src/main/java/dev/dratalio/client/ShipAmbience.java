package dev.dratalio.client;

import dev.dratalio.DratalioSounds;

import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The ship's engine hum: a looping {@code ship_engine} sound started while
 * {@link FlightClient#engineLevel()} reports output, with volume and pitch following that level
 * and a fade to silence once it drops to zero. Also holds the client's "aboard" flag, cleared on
 * logout.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class ShipAmbience {
    private ShipAmbience() {}

    private static boolean aboard;
    private static Loop engine;
    private static int engineStart;

    /** Whether the player is currently aboard a ship. */
    public static void setAboard(boolean state) { aboard = state; }

    public static boolean aboard() { return aboard; }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        aboard = false;
    }

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getEntity() != mc.player) return;
        int now = mc.player.tickCount;
        // No hum unless the engine is running; the loop fades itself out once it stops.
        if (FlightClient.engineLevel() > 0.0 && needsStart(mc, engine, engineStart, now)) {
            engineStart = now;
            engine = new Loop(DratalioSounds.SHIP_ENGINE.get(), () -> {
                double t = FlightClient.engineLevel();
                // Any output starts at volume 0.12; at full level 1.0 it reaches 0.62, and at zero
                // output the target drops to silence.
                return t > 0.0 ? 0.12 + 0.5 * t : 0.0;
            }, () -> 0.7 + 0.5 * FlightClient.engineLevel());
            mc.getSoundManager().play(engine);
        }
    }

    /** (Re)start when nothing is playing and a suppression window has elapsed since the last start. */
    private static boolean needsStart(Minecraft mc, Loop loop, int started, int now) {
        return loop == null || loop.isStopped()
                || (!mc.getSoundManager().isActive(loop) && Math.abs(now - started) > 40);
    }

    /** A looping sound whose volume and pitch follow live targets every tick. */
    private static final class Loop extends AbstractTickableSoundInstance {
        private final DoubleSupplier target, pitchTarget;
        private float level;

        Loop(SoundEvent sound, DoubleSupplier target, DoubleSupplier pitchTarget) {
            super(sound, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.target = target;
            this.pitchTarget = pitchTarget;
            this.looping = true;
            this.delay = 0;
            // The volume starts just above zero and fades in through tick; canStartSilent lets it
            // play at that volume.
            this.volume = 0.001f;
            this.pitch = (float) pitchTarget.getAsDouble();
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.x = this.y = this.z = 0.0;
        }

        @Override
        public boolean canStartSilent() { return true; }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            // The envelope eases toward the target volume and stops the sound once both are silent.
            float t = mc.player == null ? 0.0f : (float) target.getAsDouble();
            // Each tick closes 8% of the gap to the target, an exponential fade with no fixed
            // length.
            level += (t - level) * 0.08f;
            volume = Math.max(0.001f, level);
            // Pitch eases toward its own target the same way.
            pitch += (((float) pitchTarget.getAsDouble()) - pitch) * 0.1f;
            // Stopping waits until the eased level drops under 0.005 so the fade-out is heard and
            // not cut short.
            if (t <= 0.0f && level < 0.005f) stop();
        }
    }
}
