package dev.dratalio.fauna;

import dev.dratalio.DratalioSounds;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Now and then plays a distant garoulou howl to players on planets where garoulou live. */
@EventBusSubscriber(modid = "dratalio")
public final class GaroulouHowl {

  /** Chance per check (once a second), tripled at night. */
  private static final float CHANCE = 0.004166667F;

  /** Minimum ticks between two howls for the same player. */
  private static final long MIN_GAP = 1200L;

  /** Horizontal distance from the player at which the howl is played. */
  private static final double DISTANCE = 48.0D;

  /**
   * One entry per player UUID holding the server tick of their last howl. Entries stay after a
   * player leaves, so the gap still holds on rejoin.
   */
  private static final Map<UUID, Long> LAST = new HashMap<>();

  private GaroulouHowl() {
  }

  @SubscribeEvent
  public static void onPlayerTick(PlayerTickEvent.Post event) {
    // Runs on the server only. With tickCount % 20 it checks once a second for each player,
    // staggered by that player's own tick count.
    if (!(event.getEntity() instanceof ServerPlayer player)
        || player.tickCount % 20 != 0
        || !player.isAlive()) {
      return;
    }
    Level level = player.level();
    PlanetDef planet = Planets.byDimension(level.dimension()).orElse(null);
    if (planet == null || !Planets.fauna(planet.id()).contains("garoulou")) {
      return;
    }
    RandomSource random = player.getRandom();
    // Time of day in 0 to 23999. Ticks 13000 to 22999 count as night.
    long time = level.getDayTime() % 24000;
    float multiplier = time >= 13000 && time < 23000 ? 3.0F : 1.0F;
    // CHANCE is about 1/240, so a howl is expected roughly every 4 minutes by day and every 80
    // seconds at night.
    if (random.nextFloat() >= CHANCE * multiplier) {
      return;
    }
    // The gap is measured in server ticks rather than day time, so changing the time of day cannot
    // cut it short. 1200 ticks is 60 seconds at 20 ticks a second.
    long now = player.server.getTickCount();
    Long last = LAST.get(player.getUUID());
    if (last != null && now >= last && now - last < MIN_GAP) {
      return;
    }
    LAST.put(player.getUUID(), now);
    double angle = random.nextDouble() * Math.PI * 2.0D;
    double x = player.getX() + Math.cos(angle) * DISTANCE;
    double z = player.getZ() + Math.sin(angle) * DISTANCE;
    // A null player means the source player hears it too. Volume 4 widens the audible range, so a
    // sound 48 blocks away and 6 blocks up still reaches the player. Pitch varies from 0.9 to
    // 1.05.
    level.playSound(null, x, player.getY() + 6.0D, z,
        DratalioSounds.GAROULOU_HOWL.get(), SoundSource.HOSTILE, 4.0F,
        0.9F + random.nextFloat() * 0.15F);
  }
}
