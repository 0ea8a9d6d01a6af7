package dev.dratalio.item;

import dev.dratalio.flight.FlightFxPayload;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.SpaceTravel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Rocket liftoff: drives a launching player upward server-side for the whole
 * burn, with fire, roar and flame particles building over {@link #TICKS}
 * ticks, then hands off to {@link SpaceTravel#launchToSpace}.
 */
@EventBusSubscriber(modid = "dratalio")
public final class RocketLaunch {

    /** Burn length: three seconds from pad to orbit. */
    public static final int TICKS = 60;

    /** One in-flight ride: who, to where, and how far up the burn they are. */
    private static final class Launch {
        final UUID player;
        final PlanetDef planet;
        int tick;

        Launch(UUID player, PlanetDef planet) {
            this.player = player;
            this.planet = planet;
        }
    }

    private static final List<Launch> LAUNCHES = new ArrayList<>();

    private RocketLaunch() {}

    /** Is this player already mid-burn? Keyed by UUID. */
    public static boolean launching(ServerPlayer player) {
        for (Launch l : LAUNCHES) {
            if (l.player.equals(player.getUUID())) return true;
        }
        return false;
    }

    /** Begin the burn and tell the client to play its takeoff effects. No-op if already lit. */
    public static void start(ServerPlayer player, PlanetDef planet) {
        // Only one ride per UUID is allowed, so a repeat start never stacks a second burn.
        if (launching(player)) return;
        LAUNCHES.add(new Launch(player.getUUID(), planet));
        SpaceTravel.preloadLaunch(player, planet);
        PacketDistributor.sendToPlayer(player, new FlightFxPayload("takeoff", TICKS));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (LAUNCHES.isEmpty()) return;
        Iterator<Launch> it = LAUNCHES.iterator();
        while (it.hasNext()) {
            Launch l = it.next();
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(l.player);
            // Each tick re-resolves the player by UUID, so a logout, death or dimension change
            // drops the ride before any motion is applied.
            if (p == null || !p.isAlive() || !p.level().dimension().equals(l.planet.dimension())) {
                // Logged out, dead or moved dimensions mid-burn — the ride is void.
                it.remove();
                continue;
            }
            l.tick++;
            float k = l.tick / (float) TICKS;
            // Upward velocity that grows with the square of burn progress.
            p.setDeltaMovement(new Vec3(0, 0.15 + 1.6 * k * k, 0));
            // hurtMarked makes the server push the new velocity to the client. Without it the
            // player's own movement would win.
            p.hurtMarked = true;
            // Clearing fall distance every tick keeps an aborted or ended burn from dealing fall
            // damage.
            p.fallDistance = 0;
            ServerLevel level = p.serverLevel();
            // Exhaust trail below the player.
            level.sendParticles(ParticleTypes.FLAME, p.getX(), p.getY() - 0.3, p.getZ(),
                    6, 0.15, 0.1, 0.15, 0.02);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, p.getX(), p.getY() - 0.6, p.getZ(),
                    3, 0.25, 0.2, 0.25, 0.01);
            // The roar plays on ticks 1, 13, 25, 37 and 49, and its pitch rises with progress.
            if (l.tick % 12 == 1) {
                level.playSound(null, p.blockPosition(), SoundEvents.FIREWORK_ROCKET_LAUNCH,
                        SoundSource.PLAYERS, 1.5F, 0.5F + 0.4F * k);
            }
            if (l.tick >= TICKS) {
                // The entry is removed through the iterator before the hand-off, so launching
                // can't touch the list mid-iteration.
                it.remove();
                SpaceTravel.launchToSpace(p, l.planet);
            }
        }
    }
}
