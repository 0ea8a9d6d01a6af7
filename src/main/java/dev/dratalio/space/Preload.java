package dev.dratalio.space;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Chargement d'avance de zones : un ticket de region tient chaque zone demandee jusqu'a son
 * expiration ; quand un demandeur passe a une autre zone, la precedente expire vite.
 */
@EventBusSubscriber(modid = "dratalio")
public final class Preload {
    /** Rayon en chunks autour du point vise. */
    public static final int RADIUS = 3;
    /** Duree de vie d'un ticket, en ticks serveur. */
    public static final int LIFESPAN = 300;

    /**
     * The comparator orders tickets with the same position by chunk key.
     */
    private static final TicketType<ChunkPos> TICKET = TicketType.create("dratalio_preload",
        Comparator.comparingLong(ChunkPos::toLong));

    /** Zone chargee : dimension et chunk central. */
    private record Key(ResourceKey<Level> dim, ChunkPos pos) {}

    /**
     * Keyed by dimension and chunk, so requesters in the same zone share one ticket; the last
     * refresh sets its expiry.
     */
    private static final Map<Key, Integer> TICKETS = new HashMap<>(); // -> tick d'expiration
    /**
     * Requester identity is equals/hashCode of the object passed; entries are dropped once their
     * zone expires.
     */
    private static final Map<Object, Key> LAST = new HashMap<>();     // demandeur -> derniere zone
    /** Tickets ecrits sur CE serveur : si le serveur change, on repart de zero. */
    private static MinecraftServer owner;

    private Preload() {}

    /** Garde cette zone chargee encore LIFESPAN a partir de maintenant. */
    public static void around(ServerLevel level, double x, double z, Object requester) {
        if (level == null || !Double.isFinite(x) || !Double.isFinite(z)) {
            return;
        }
        // A different server instance (e.g. a new world) invalidates all entries; their tickets
        // belonged to the old chunk sources.
        if (owner != level.getServer()) {
            TICKETS.clear();
            LAST.clear();
            owner = level.getServer();
        }
        int now = level.getServer().getTickCount();
        ChunkPos c = new ChunkPos(BlockPos.containing(x, 0, z));
        Key k = new Key(level.dimension(), c);
        Key old = LAST.put(requester, k);
        // L'ancienne zone du demandeur expire au plus tard dans 40 ticks.
        if (old != null && !old.equals(k) && TICKETS.containsKey(old)) {
            TICKETS.put(old, Math.min(TICKETS.get(old), now + 40));
        }
        // Adds the region ticket only once per zone; later calls just move the expiry, so add and
        // remove stay paired.
        if (!TICKETS.containsKey(k)) {
            level.getChunkSource().addRegionTicket(TICKET, c, RADIUS, c);
        }
        TICKETS.put(k, now + LIFESPAN);
    }

    // ------------------------------------------------------------- controleur

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Checked every 20 ticks, so a ticket may outlive its expiry by up to 19 ticks.
        if (TICKETS.isEmpty() || server != owner || server.getTickCount() % 20 != 0) {
            return;
        }
        int now = server.getTickCount();
        Iterator<Map.Entry<Key, Integer>> it = TICKETS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (e.getValue() > now) {
                continue;
            }
            ServerLevel level = server.getLevel(e.getKey().dim());
            // If the level is gone the entry is still dropped.
            if (level != null) {
                level.getChunkSource().removeRegionTicket(TICKET, e.getKey().pos(), RADIUS, e.getKey().pos());
            }
            it.remove();
        }
        LAST.values().removeIf(k -> !TICKETS.containsKey(k));
    }
}
