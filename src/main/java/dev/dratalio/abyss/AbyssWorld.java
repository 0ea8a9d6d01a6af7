package dev.dratalio.abyss;

import dev.dratalio.Dratalio;
import dev.dratalio.space.Planets;
import dev.dratalio.space.SpaceTravel;
import dev.dratalio.space.StarSystemDef;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Pose du Veritable Abysse. Le joueur arrive au pied de la terre la plus proche du centre
 * (jamais au-dessus de la mer). Périodiquement, des {@link StalkerEntity} se posent près du
 * joueur, sur ses côtés ou derrière lui, et le regardent fixement jusqu'à ce qu'il les observe.
 */
@EventBusSubscriber(modid = "dratalio")
public final class AbyssWorld {

    /** Toutes les STALKER_EVERY ticks, chaque joueur a une chance sur STALKER_CHANCE de voir un familier. */
    private static final int STALKER_EVERY = 400;
    /**
     * STALKER_CHANCE is the denominator of the roll: nextInt(40) == 0 gives a 1-in-40 chance per
     * player at each 400-tick check.
     */
    private static final int STALKER_CHANCE = 40;
    /** Distance de pose du familier autour du joueur (blocs). */
    private static final int STALKER_MIN = 48;
    /**
     * The spawn distance is drawn uniformly in [STALKER_MIN, STALKER_MAX). This is well inside the
     * 192-block sighting range and the 256-block range at which a stalker stays alive.
     */
    private static final int STALKER_MAX = 96;

    /** Jusqu'à ce rayon, la recherche d'une terre avance par anneaux serrés. */
    private static final int NEAR = 1920;
    /** Portée maximale de la recherche ; au-delà l'arrivée retombe sur le centre. */
    private static final int FAR = 8192;
    /** Pied d'arrivée retenu, en cache ; BlockPos.ZERO si aucune terre n'a été trouvée. */
    private static BlockPos arrival;
    /** Serveur pour lequel le cache d'arrivée vaut. */
    private static net.minecraft.server.MinecraftServer owner;

    private AbyssWorld() {}

    /**
     * Le pied d'arrivée : la terre la plus proche, cherchée en anneaux depuis (0, 0), mise en
     * cache tant que le serveur reste le même.
     */
    public static BlockPos arrival(ServerLevel level) {
        // The cache belongs to one server instance. A new server, such as a different world in the
        // same process, resets it so a stale arrival from another world is never reused.
        if (owner != level.getServer()) {
            owner = level.getServer();
            arrival = null;
        }
        // BlockPos.ZERO is also cached as a result, so a failed search is never repeated for the
        // same server.
        if (arrival != null) {
            return arrival;
        }
        int sea = level.getSeaLevel();
        // Rings grow by 48 blocks up to NEAR, then by 128 up to FAR. Close land is found
        // precisely, and distant rings cost fewer probes.
        for (int radius = 0; radius <= FAR; radius += radius < NEAR ? 48 : 128) {
            // Inside NEAR, radius / 6 points per ring gives spacing of about 2π·6 ≈ 38 blocks.
            // Beyond it, the count keeps spacing near 128 blocks. For example, radius 2048 gives
            // ceil(2π·2048/128) = 101 points.
            int steps = radius == 0 ? 1
                    : radius <= NEAR ? radius / 6 : (int) Math.ceil(2 * Math.PI * radius / 128);
            for (int i = 0; i < steps; i++) {
                double angle = 2 * Math.PI * i / steps;
                int x = (int) Math.round(Math.cos(angle) * radius);
                int z = (int) Math.round(Math.sin(angle) * radius);
                // The generator height check is cheap and loads nothing. Only candidates whose
                // estimated floor is at or above sea level pay for land(), which generates the
                // chunk.
                if (floor(level, x, z) >= sea && land(level, x, z)) {
                    // Only x and z matter here. The surface Y is recomputed by footArrival once
                    // the chunk is loaded.
                    arrival = new BlockPos(x, 0, z);
                    return arrival;
                }
            }
        }
        Dratalio.LOGGER.warn("Veritable Abysse : aucune terre a moins de {} blocs du centre", FAR);
        arrival = BlockPos.ZERO; // abandon : les prochains appels n'y cherchent plus
        return arrival;
    }

    /** Fond estimé par le générateur, sans charger le chunk du candidat. */
    static int floor(ServerLevel level, int x, int z) {
        return level.getChunkSource().getGenerator().getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG,
                level, level.getChunkSource().randomState());
    }

    /** Vraie colonne : chunk généré, surface hors de l'eau. */
    private static boolean land(ServerLevel level, int x, int z) {
        // This forces the chunk to load or generate, so the real heightmap and block states read
        // below reflect actual terrain rather than the generator estimate.
        level.getChunk(x >> 4, z >> 4);
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        // The surface must sit above the bottom of the world, and the block just below the top
        // must hold no fluid. A dry ocean estimate that turns out to be water is rejected.
        return y > level.getMinBuildHeight() + 1
                && level.getBlockState(new BlockPos(x, y - 1, z)).getFluidState().isEmpty();
    }

    /**
     * Le joueur est envoyé au pied d'arrivée : la position de retour (place, vue) est
     * mémorisée pour le réveil.
     */
    public static void dream(ServerPlayer player, ServerLevel abyss, net.minecraft.world.phys.Vec3 back,
            float yaw, float pitch) {
        // The return point is stored in the player's persistent data before transport. wake() and
        // onClone both read it under the same key.
        CompoundTag stored = new CompoundTag();
        stored.putDouble("x", back.x);
        stored.putDouble("y", back.y);
        stored.putDouble("z", back.z);
        stored.putFloat("yaw", yaw);
        stored.putFloat("pitch", pitch);
        player.getPersistentData().put("dratalio_dream_return", stored);
        net.minecraft.world.phys.Vec3 foot = footArrival(abyss);
        SpaceTravel.transport(player, abyss, foot, AbyssScene.yawToward(abyss, foot), 0.0F);
    }

    /** Le pied d'arrivée, porté à la surface de sa colonne. */
    public static net.minecraft.world.phys.Vec3 footArrival(ServerLevel level) {
        BlockPos spot = arrival(level);
        int x = spot.getX();
        int z = spot.getZ();
        // The chunk is loaded so that the MOTION_BLOCKING height is real. In the ZERO fallback,
        // this is the column at the world origin.
        level.getChunk(x >> 4, z >> 4);
        // The +0.5 values centre the player in the block. The +0.1 lifts them just above the
        // surface so they do not start inside it.
        return new net.minecraft.world.phys.Vec3(x + 0.5,
                level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) + 0.1, z + 0.5);
    }

    /**
     * Le réveil : la fin de cycle est fuie, le codex le note, et le joueur revient sur Helios là
     * où il s'était endormi (ou au point d'arrivée par défaut). Serveur.
     */
    public static void wake(ServerPlayer player) {
        // Without a Helios system nothing happens at all. The stored return point is kept, and the
        // end cycle is not fled.
        StarSystemDef helios = Planets.systemById("helios").orElse(null);
        if (helios == null) {
            return;
        }
        dev.dratalio.space.EndCycleClock.flee(player.server);
        dev.dratalio.codex.CodexTracker.data(player).add("end_cycle_fled");
        var stored = player.getPersistentData().getCompound("dratalio_dream_return");
        // The stored tag is removed before travel, so a second wake or a later death cannot reuse
        // it.
        player.getPersistentData().remove("dratalio_dream_return");
        // getCompound returns an empty tag when the key is absent. The "x" check therefore
        // separates a real stored position from no position, and in the second case the player
        // goes to the default Helios arrival point.
        if (stored.contains("x")) {
            dev.dratalio.space.SpaceTravel.arriveAt(player, helios,
                    new net.minecraft.world.phys.Vec3(stored.getDouble("x"), stored.getDouble("y"),
                            stored.getDouble("z")),
                    stored.getFloat("yaw"), stored.getFloat("pitch"), false);
        } else {
            dev.dratalio.space.SpaceTravel.arriveAt(player, helios,
                    dev.dratalio.space.SpaceTravel.arrivalPoint(helios, false));
        }
        dev.dratalio.codex.CodexTracker.sync(player, false);
    }

    /** Le joueur attend-il un retour différé dans le rêve ? */
    public static boolean returningToDream(ServerPlayer player) {
        return BACK_TO_DREAM.containsKey(player.getUUID());
    }

    /** Mourir dans l'Abysse n'efface pas le rêve : la position de retour survit au trépas. */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onClone(net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone event) {
        // This applies only to a death, not to a clone from changing dimension, and only when the
        // dead player was in the True Abyss with a pending return. Otherwise the respawn follows
        // the normal path.
        if (event.isWasDeath() && event.getEntity() instanceof ServerPlayer fresh
                && event.getOriginal().getPersistentData().contains("dratalio_dream_return")
                && TrueAbyss.is(event.getOriginal().level())) {
            // The tag is copied because the original player's data is about to be discarded.
            fresh.getPersistentData().put("dratalio_dream_return",
                    event.getOriginal().getPersistentData()
                            .getCompound("dratalio_dream_return").copy());
            // retour différé au tick suivant, avec au plus 12 nouvelles tentatives.
            BACK_TO_DREAM.put(fresh.getUUID(), new long[] { fresh.server.getTickCount() + 1, 12 });
        }
    }

    /** Joueurs à renvoyer dans le rêve : { tick de la prochaine tentative, essais restants }. */
    private static final java.util.Map<java.util.UUID, long[]> BACK_TO_DREAM = new java.util.HashMap<>();

    /** Renvoie le joueur au pied d'arrivée de l'Abysse ; false tant qu'il n'est pas en vie. */
    private static boolean returnToDream(ServerPlayer player) {
        // A player who is not yet alive after respawning returns false, so backToDream keeps the
        // entry and tries again.
        if (!player.isAlive()) {
            return false;
        }
        ServerLevel abyss = player.server.getLevel(TrueAbyss.LEVEL);
        if (abyss == null || !player.getPersistentData().contains("dratalio_dream_return")) {
            // With no Abyss level or no stored return there is nothing to do. Returning true still
            // makes the caller drop the entry.
            return true;
        }
        var foot = footArrival(abyss);
        SpaceTravel.transport(player, abyss, foot, AbyssScene.yawToward(abyss, foot), 0.0F);
        AbyssScene.resend(player);
        return true;
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // Deferred returns are processed on every tick, before the 400-tick gate that limits
        // stalker spawns.
        if (!BACK_TO_DREAM.isEmpty()) {
            backToDream(event.getServer());
        }
        if (event.getServer().getTickCount() % STALKER_EVERY != 0) {
            return;
        }
        net.minecraft.server.level.ServerLevel level = event.getServer().getLevel(TrueAbyss.LEVEL);
        if (level == null || level.players().isEmpty()) {
            return;
        }
        for (net.minecraft.server.level.ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator()
                    || level.random.nextInt(STALKER_CHANCE) != 0) {
                continue;
            }
            // Pas de second familier dans les 192 blocs.
            net.minecraft.world.phys.AABB near = player.getBoundingBox().inflate(192);
            // Any existing stalker in the box blocks a new one. This caps density at one per
            // player area, even when several players share the dimension.
            if (!level.getEntitiesOfClass(StalkerEntity.class, near, e -> true).isEmpty()) {
                continue;
            }
            spawnStalker(level, player);
        }
    }

    /** Traite les retours différés ; réessaie chaque seconde dans la limite des essais restants. */
    private static void backToDream(net.minecraft.server.MinecraftServer server) {
        long now = server.getTickCount();
        var it = BACK_TO_DREAM.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            // The entry is not yet due. It is kept unchanged.
            if (now < entry.getValue()[0]) {
                continue;
            }
            var player = server.getPlayerList().getPlayer(entry.getKey());
            // The entry is dropped when the player is offline, when the return succeeds, or when
            // retries run out. The post-decrement tests the old count, so starting from 12 allows
            // 13 attempts after the first one.
            if (player == null || returnToDream(player)
                    || entry.getValue()[1]-- <= 0) {
                it.remove();
            } else {
                // This uses the same long[] in place, so no map write is needed while iterating.
                entry.getValue()[0] = now + 20; // joueur pas encore en vie : réessai dans la seconde
            }
        }
    }

    private static void spawnStalker(ServerLevel level, ServerPlayer player) {
        // Un côté au hasard, de 70° à 180° de la direction du regard du joueur.
        for (int tries = 0; tries < 8; tries++) {
            // The offset is 70° to 180° to either side of the yaw, so the stalker lands beside or
            // behind the player and never in front of them.
            float bearing = player.getYRot()
                    + (level.random.nextBoolean() ? 1 : -1) * (70 + level.random.nextFloat() * 110);
            double dist = STALKER_MIN + level.random.nextDouble() * (STALKER_MAX - STALKER_MIN);
            // Minecraft's yaw convention puts the look direction at (-sin, cos). The point is
            // placed dist blocks along the rotated direction.
            double x = player.getX() - net.minecraft.util.Mth.sin(bearing * (float) (Math.PI / 180)) * dist;
            double z = player.getZ() + net.minecraft.util.Mth.cos(bearing * (float) (Math.PI / 180)) * dist;
            BlockPos column = BlockPos.containing(x, 0, z);
            if (!level.isLoaded(column)) {
                continue; // ne charge jamais de chunk pour y poser un familier
            }
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    column.getX(), column.getZ());
            if (!level.getBlockState(new BlockPos(column.getX(), y - 1, column.getZ()))
                    .getFluidState().isEmpty()) {
                continue; // pas dans un liquide
            }
            // A null create is treated as final, and the remaining tries are abandoned.
            StalkerEntity stalker = TrueAbyss.STALKER.get().create(level);
            if (stalker == null) {
                return;
            }
            stalker.moveTo(new net.minecraft.world.phys.Vec3(column.getX() + 0.5, y, column.getZ() + 0.5));
            // Yaw plus 180 points back from the spawn direction toward the player.
            // StalkerEntity.tick then keeps adjusting it.
            stalker.setYRot(bearing + 180); // regarde déjà vers le joueur
            level.addFreshEntity(stalker);
            return;
        }
    }
}
