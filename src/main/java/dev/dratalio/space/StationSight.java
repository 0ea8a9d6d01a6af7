/*
 * Keeps a server-side table of stations, refreshed from StellarBases every 20 ticks. Each server
 * tick decides which players can see each station, advances an incremental scan and queues model
 * parts for delivery. A scan runs only while some player is in range and one of three things
 * holds: there is no model yet, a scan is unfinished, or the station is dirty and both delays have
 * passed. build turns a finished scan into packed parts, with a new version only when its content
 * hash changes. Per-player watcher versions decide who needs the parts, and the outbox sends a few
 * per player each tick. Players who leave range, and stations that disappear, produce removal
 * payloads.
 */
package dev.dratalio.space;

import dev.dratalio.Config;
import dev.dratalio.flight.Cruise;
import dev.dratalio.flight.ShipSight;
import dev.dratalio.jump.Ship;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Streams station models to players in the cruise lane who are within sight of a station.
 *
 * <p>A station's model is found by a breadth-first walk over ship blocks starting at its beacon.
 * The walk, the chunk loads it triggers and the parts sent to each player are all limited per
 * tick. A block change near a station marks it dirty; it is rescanned once the change has settled
 * for {@link #RESCAN_DELAY} ticks and at least {@link #VERSION_GAP} ticks have passed since the
 * last build.
 *
 * <p>{@link #nearestHull} gives the distance to the nearest station's scanned bounds.
 */
@EventBusSubscriber(modid = "dratalio")
public final class StationSight {
    private StationSight() {}

    public static final double SIGHT_RANGE = 1000.0;

    /**
     * Shared by every station in one tick; it counts queue dequeues, not blocks found.
     */
    private static final int SCAN_STEPS_PER_TICK = 20_000;
    /**
     * Also shared by all stations in a tick; it is passed to scan in a one-element array so each
     * call can decrement it.
     */
    private static final int CHUNK_LOADS_PER_TICK = 4;
    /**
     * Limit per player per tick.
     */
    private static final int PARTS_PER_TICK = 4;

    /** A rebuild waits this long after the first edit near the station… */
    private static final long RESCAN_DELAY = 100;
    /** …and this long since the previous build. */
    private static final long VERSION_GAP = 600;

    /**
     * State kept for each station across ticks: its identity, the current model and its bounds,
     * any unfinished scan, and the version last queued for each watching player.
     */
    private static final class Station {
        final String key;
        final String dim;
        final BlockPos beacon;
        /**
         * Raised by build only when the emitted rows hash differently; zero until the first build.
         */
        int version;
        /**
         * Hash of the rows behind the current parts; build compares against it to avoid re-sending
         * an identical model.
         */
        int hash;
        // Far in the past, but halved so that "now - built" cannot overflow.
        long built = Long.MIN_VALUE / 2;
        /** A block changed near here after the last build. */
        boolean dirty = true;
        /**
         * Game time when dirty last went from false to true. Further edits while dirty leave it
         * alone, so RESCAN_DELAY counts from the first edit.
         */
        long dirtySince;
        /**
         * Non-null while a scan is in progress across ticks; cleared once build has run.
         */
        Scan scan;
        /**
         * Null until the first build finishes; center, radius, hull and near all fall back or
         * return early while it is null.
         */
        List<StationModelPayload> parts;
        /** Bounds of the scanned blocks, in world coordinates. */
        int x0, y0, z0, x1, y1, z1;
        /**
         * Maps a player id to the version last queued for that player, not the version confirmed
         * delivered.
         */
        final Map<UUID, Integer> watchers = new HashMap<>();

        Station(StellarBases.Base b) {
            // The key joins the dimension and the packed beacon position, so the same base yields
            // the same key on every sync.
            key = b.dim() + "|" + b.pos().asLong();
            dim = b.dim();
            beacon = b.pos();
        }

        Vec3 center() {
            // Bounds are inclusive block coordinates, so the far face sits at x1 + 1; x0 = 10 and
            // x1 = 19 give a centre x of 15.0.
            return parts == null
                    ? Vec3.atCenterOf(beacon)
                    : new Vec3((x0 + x1 + 1) / 2.0, (y0 + y1 + 1) / 2.0, (z0 + z1 + 1) / 2.0);
        }

        /** Half the corner-to-corner diagonal: {@link #center} to the farthest hull point. */
        double radius() {
            if (parts == null) {
                return 0.0;
            }
            // Example: a 10 by 10 by 10 hull gives 0.5 * sqrt(300), about 8.66.
            double dx = x1 - x0 + 1, dy = y1 - y0 + 1, dz = z1 - z0 + 1;
            return 0.5 * Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        double hull(Vec3 p) {
            if (parts == null) {
                // Without a model, the beacon block alone is the hull, measured from its centre
                // minus half a block.
                return Math.max(0.0, p.distanceTo(Vec3.atCenterOf(beacon)) - 0.5);
            }
            // Distance to an axis-aligned box spanning x0 to x1 + 1 on each axis. Each component
            // is zero when p lies within that span, so a point inside the bounds gives 0.
            double dx = Math.max(0.0, Math.max(x0 - p.x, p.x - (x1 + 1)));
            double dy = Math.max(0.0, Math.max(y0 - p.y, p.y - (y1 + 1)));
            double dz = Math.max(0.0, Math.max(z0 - p.z, p.z - (z1 + 1)));
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        boolean near(BlockPos p) {
            // Bounds grow by one block so that edits touching the hull from outside count. Always
            // false before the first build, because the bounds are unset then.
            return parts != null
                    && p.getX() >= x0 - 1 && p.getY() >= y0 - 1 && p.getZ() >= z0 - 1
                    && p.getX() <= x1 + 1 && p.getY() <= y1 + 1 && p.getZ() <= z1 + 1;
        }
    }

    private static final class Scan {
        final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
        final LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        final LongArrayList order = new LongArrayList();
        boolean done;
    }

    private static final Map<String, Station> STATIONS = new HashMap<>();
    private static final Map<UUID, ArrayDeque<StationModelPayload>> OUTBOX = new HashMap<>();
    private static MinecraftServer owner;

    private static void changed(Level level, BlockPos pos) {
        // Only server levels are tracked; other levels are ignored, as is any change while no
        // stations are known.
        if (!(level instanceof ServerLevel) || STATIONS.isEmpty()) {
            return;
        }
        String dim = level.dimension().location().toString();
        for (Station s : STATIONS.values()) {
            if (s.dim.equals(dim) && s.near(pos)) {
                if (!s.dirty) {
                    s.dirtySince = level.getGameTime();
                }
                s.dirty = true;
            }
        }
    }

    /** Neighbour notifications and block breaks near a station mark it dirty. */
    @SubscribeEvent
    public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
        if (event.getLevel() instanceof Level level) {
            changed(level, event.getPos());
        }
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof Level level) {
            changed(level, event.getPos());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // Dropping pending parts and watcher entries makes a rejoining player count as new, so
        // they receive the full model again.
        OUTBOX.remove(id);
        for (Station s : STATIONS.values()) {
            s.watchers.remove(id);
        }
    }

    /** Distance from {@code p} to the nearest station's hull in {@code dim}, or infinite. */
    public static double nearestHull(ResourceKey<Level> dim, Vec3 p) {
        String id = dim.location().toString();
        double best = Double.POSITIVE_INFINITY;
        for (Station s : STATIONS.values()) {
            if (s.dim.equals(id)) {
                best = Math.min(best, s.hull(p));
            }
        }
        return best;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // A different server object means the static maps hold another server's stations, so both
        // maps are cleared before use.
        if (owner != server) {
            owner = server;
            STATIONS.clear();
            OUTBOX.clear();
        }
        if (server.getTickCount() % 20 == 0) {
            syncBases(server);
        }

        if (STATIONS.isEmpty() && OUTBOX.isEmpty()) {
            return;
        }

        int budget = SCAN_STEPS_PER_TICK;
        int[] loads = {CHUNK_LOADS_PER_TICK};
        for (Station s : STATIONS.values()) {
            ServerLevel level = server.getLevel(
                    ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(s.dim)));
            // A station whose dimension is missing or has no star system gets no viewers. Its scan
            // never advances, and any current watchers receive removals below.
            StarSystemDef sys = level == null ? null : Planets.systemBySpace(level.dimension());
            Set<UUID> wanted = new HashSet<>();
            if (sys != null) {
                Vec3 c = s.center();
                // Before the first build, the reach adds 512 blocks instead of the hull radius; a
                // built radius of 8.66 gives a reach of 1008.66.
                double reach = SIGHT_RANGE + (s.parts == null ? 512.0 : s.radius());
                for (ServerPlayer p : level.players()) {
                    // Dead players, and players outside the cruise lane at their x position, are
                    // never counted, however close they are.
                    if (!p.isAlive() || !Cruise.inLane(level.dimension(), p.getX())) {
                        continue;
                    }
                    Vec3 vp = ShipSight.viewpoint(p);
                    // The squared distance avoids a square root; a null viewpoint excludes the
                    // player.
                    if (vp != null && vp.distanceToSqr(c) <= reach * reach) {
                        wanted.add(p.getUUID());
                    }
                }
            }

            long now = level == null ? 0 : level.getGameTime();
            // Scanning happens only while someone wants the station and budget remains. level is
            // non-null here, because wanted is filled only for a loaded level with a star system.
            // Example: built at 1000 and first edited at 1050, a rebuild can start at 1600, when
            // both gaps are met.
            if (!wanted.isEmpty() && budget > 0
                    && (s.parts == null || s.scan != null
                            || s.dirty && now - s.dirtySince >= RESCAN_DELAY
                                    && now - s.built >= VERSION_GAP)) {
                if (s.scan == null) {
                    s.scan = new Scan();
                    // Clearing dirty when the scan starts means edits made during the scan set it
                    // again and cause one more rebuild later.
                    s.dirty = false;
                    // The beacon is seeded without the ship-block test that its neighbours must
                    // pass.
                    s.scan.blocks.put(s.beacon.asLong(), level.getBlockState(s.beacon));
                    s.scan.order.add(s.beacon.asLong());
                    s.scan.queue.enqueue(s.beacon.asLong());
                }
                // scan returns the steps it used, so later stations in the same tick get only what
                // is left.
                budget -= scan(level, s, budget, loads);
                if (s.scan.done) {
                    build(level, s, sys);
                    // built is set even when build finds an unchanged hash and keeps the old
                    // version, so VERSION_GAP counts from the last finished scan.
                    s.built = now;
                    s.scan = null;
                }
            }

            // Iterates over a copy because watchers is changed inside the loop.
            for (UUID id : List.copyOf(s.watchers.keySet())) {
                if (wanted.contains(id)) {
                    continue;
                }
                // The watcher entry is dropped even when the player is offline; only online
                // players are sent a packet.
                s.watchers.remove(id);
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                if (p == null) {
                    continue;
                }
                ArrayDeque<StationModelPayload> box = OUTBOX.get(id);
                if (box != null) {
                    // Queued parts of this station are discarded so they cannot arrive after the
                    // removal.
                    box.removeIf(m -> m.key().equals(s.key));
                }
                PacketDistributor.sendToPlayer(p,
                        StationModelPayload.gone(s.key, sys == null ? "" : sys.id(), s.beacon));
            }

            // With no model nothing can be queued. Wanted players are not added to watchers yet,
            // so they are picked up once the first build finishes.
            if (s.parts == null) {
                continue;
            }
            for (UUID id : wanted) {
                Integer had = s.watchers.get(id);
                // Players already queued at the current version are skipped; a new version or a
                // new viewer re-queues every part.
                if (had != null && had == s.version) {
                    continue;
                }
                s.watchers.put(id, s.version);
                ArrayDeque<StationModelPayload> box = OUTBOX.computeIfAbsent(id, k -> new ArrayDeque<>());
                // Dropping older parts of the same station first keeps at most one version per
                // station in a queue. New parts go behind other stations' queued parts.
                box.removeIf(m -> m.key().equals(s.key));
                box.addAll(s.parts);
            }
        }

        // Iterates over a copy of the entries because boxes are removed during the loop.
        for (Map.Entry<UUID, ArrayDeque<StationModelPayload>> e : List.copyOf(OUTBOX.entrySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            ArrayDeque<StationModelPayload> box = e.getValue();
            if (p == null) {
                OUTBOX.remove(e.getKey());
                continue;
            }
            // A model of 3 parts goes out in one tick; one of 6 parts takes two ticks.
            for (int i = 0; i < PARTS_PER_TICK && !box.isEmpty(); i++) {
                PacketDistributor.sendToPlayer(p, box.poll());
            }
            if (box.isEmpty()) {
                OUTBOX.remove(e.getKey());
            }
        }
    }

    private static void syncBases(MinecraftServer server) {
        Set<String> live = new HashSet<>();
        // A fresh Station is made for every base, but putIfAbsent keeps the existing one, with its
        // state, whenever the key is already present.
        for (StellarBases.Base b : StellarBases.all(server)) {
            Station s = new Station(b);
            live.add(s.key);
            STATIONS.putIfAbsent(s.key, s);
        }
        // Stations no longer listed are dropped, and each of their online watchers gets a removal
        // with an empty system id.
        for (Station s : List.copyOf(STATIONS.values())) {
            if (live.contains(s.key)) {
                continue;
            }
            STATIONS.remove(s.key);
            for (UUID id : s.watchers.keySet()) {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                if (p == null) {
                    continue;
                }
                ArrayDeque<StationModelPayload> box = OUTBOX.get(id);
                if (box != null) {
                    box.removeIf(m -> m.key().equals(s.key));
                }
                PacketDistributor.sendToPlayer(p, StationModelPayload.gone(s.key, "", s.beacon));
            }
        }
    }

    /** Breadth-first walk over ship blocks connected to the beacon, within {@code budget} steps.
     * Returns the steps used; marks the scan done when the queue runs dry or the block cap is hit. */
    private static int scan(ServerLevel level, Station s, int budget, int[] loads) {
        Scan sc = s.scan;
        int max = Config.STATION_MAX_BLOCKS.get();
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        int used = 0;
        while (used < budget) {
            // This check runs before each dequeue, so a cap reached inside the neighbour loop
            // marks the scan done on the next pass.
            if (sc.queue.isEmpty() || sc.blocks.size() >= max) {
                sc.done = true;
                return used;
            }
            long c = sc.queue.dequeueLong();
            used++;
            int x = BlockPos.getX(c), y = BlockPos.getY(c), z = BlockPos.getZ(c);
            for (Direction d : Direction.values()) {
                mp.set(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ());
                long n = mp.asLong();
                // Skips positions already recorded, outside build height, or too far from the
                // beacon to pack, so every recorded block fits in a payload position. Non-ship
                // neighbours are never recorded, so other blocks may test them again.
                if (sc.blocks.containsKey(n) || level.isOutsideBuildHeight(mp) || !StationModelPayload
                        .fits(mp.getX() - s.beacon.getX(), mp.getY() - s.beacon.getY(), mp.getZ() - s.beacon.getZ())) {
                    continue;
                }
                // "unloaded" is not "air": missing a chunk would cut the hull in half.
                if (!level.isLoaded(mp)) {
                    // On the retry, neighbours of c recorded before the loads ran out are skipped,
                    // because they are already in blocks.
                    if (loads[0] <= 0) {
                        // Out of chunk loads: retry this node first next tick.
                        sc.queue.enqueueFirst(c);
                        return used;
                    }
                    loads[0]--;
                    // Loads the chunk before the read, so the state below comes from the chunk
                    // rather than counting as empty.
                    level.getChunk(mp.getX() >> 4, mp.getZ() >> 4);
                }
                BlockState st = level.getBlockState(mp);
                // Only ship blocks join the model and extend the walk; any other block ends the
                // walk in that direction.
                if (!Ship.shipBlock(level, mp, st)) {
                    continue;
                }
                sc.blocks.put(n, st);
                sc.order.add(n);
                sc.queue.enqueue(n);
                if (sc.blocks.size() >= max) {
                    // Stops adding neighbours once the cap is reached; the outer loop then marks
                    // the scan done.
                    break;
                }
            }
        }
        return used;
    }

    /** Whether face {@code d} of {@code a} is hidden by the neighbour {@code b} at {@code at}. */
    private static boolean hidden(ServerLevel level, BlockState a, BlockState b, Direction d, BlockPos at) {
        // A neighbour missing from the scan, whether it is not a ship block or was never reached,
        // never hides a face.
        if (b == null) {
            return false;
        }
        // Covers pairs that hide their shared face, such as two glass blocks side by side.
        if (a.skipRendering(b, d)) {
            return true;
        }
        // Otherwise only an occluding, solid-render neighbour hides the face.
        return b.canOcclude() && b.isSolidRender(level, at);
    }

    private static void build(ServerLevel level, Station s, StarSystemDef sys) {
        Scan sc = s.scan;
        List<int[]> rows = new ArrayList<>();
        List<BlockState> states = new ArrayList<>();
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

        // Goes through blocks in discovery order, so rows and the hash follow the breadth-first
        // order of the scan.
        for (int i = 0; i < sc.order.size(); i++) {
            long p = sc.order.getLong(i);
            BlockState st = sc.blocks.get(p);
            int x = BlockPos.getX(p), y = BlockPos.getY(p), z = BlockPos.getZ(p);
            // The bounds take in every scanned block, including blocks with no visible face.
            x0 = Math.min(x0, x);
            y0 = Math.min(y0, y);
            z0 = Math.min(z0, z);
            x1 = Math.max(x1, x);
            y1 = Math.max(y1, y);
            z1 = Math.max(z1, z);
            int mask = 0;
            // Each visible face sets bit get3DDataValue, from 0 to 5, so the mask fits in the byte
            // sent per block.
            for (Direction d : Direction.values()) {
                mp.set(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ());
                BlockState n = sc.blocks.get(mp.asLong());
                if (!hidden(level, st, n, d, mp)) {
                    // Faces against blocks outside the scan or non-occluding neighbours are drawn.
                    mask |= 1 << d.get3DDataValue();
                }
            }
            // Fully enclosed blocks are left out of the model.
            if (mask != 0) {
                // Each row holds the packed offset, the index of its state in states, and the face
                // mask.
                rows.add(new int[]{StationModelPayload.pack(x - s.beacon.getX(), y - s.beacon.getY(),
                        z - s.beacon.getZ()), states.size(), mask});
                states.add(st);
            }
        }
        s.x0 = x0;
        s.y0 = y0;
        s.z0 = z0;
        s.x1 = x1;
        s.y1 = y1;
        s.z1 = z1;

        // Hash only the emitted rows; an unchanged hash keeps the current version.
        int hash = 1;
        // Offset, state hash and mask are all mixed in; row order matters, so the same blocks
        // found in another order hash differently.
        for (int[] r : rows) {
            hash = hash * 31 + r[0];
            hash = hash * 31 + states.get(r[1]).hashCode() * 7 + r[2];
        }
        // An unchanged hash keeps the version, parts and watchers as they are, though the bounds
        // above are already updated.
        if (s.parts != null && hash == s.hash) {
            return;
        }
        s.hash = hash;

        // min and max are sent relative to the beacon, like the packed positions.
        BlockPos min = new BlockPos(x0, y0, z0).subtract(s.beacon);
        BlockPos max = new BlockPos(x1, y1, z1).subtract(s.beacon);
        s.version++;
        // Ceiling division with at least one part. For 40,000 rows, (40,000 + 16,383) / 16,384
        // gives 3 parts of 16,384, 16,384 and 7,232 rows. Zero rows give one empty part.
        int count = Math.max(1, (rows.size() + StationModelPayload.PART_BLOCKS - 1) / StationModelPayload.PART_BLOCKS);
        List<StationModelPayload> parts = new ArrayList<>(count);
        String system = sys == null ? "" : sys.id();
        for (int part = 0; part < count; part++) {
            int from = part * StationModelPayload.PART_BLOCKS;
            int to = Math.min(rows.size(), from + StationModelPayload.PART_BLOCKS);
            List<BlockState> palette = new ArrayList<>();
            // Each part has its own palette, so state indexes are local to the part and start at 0
            // in every part.
            Map<BlockState, Integer> index = new HashMap<>();
            int[] pos = new int[to - from];
            int[] st = new int[to - from];
            byte[] masks = new byte[to - from];
            for (int i = from; i < to; i++) {
                int[] r = rows.get(i);
                BlockState state = states.get(r[1]);
                Integer k = index.get(state);
                if (k == null) {
                    k = palette.size();
                    palette.add(state);
                    index.put(state, k);
                }
                pos[i - from] = r[0];
                st[i - from] = k;
                masks[i - from] = (byte) r[2];
            }
            parts.add(new StationModelPayload(s.key, system, s.beacon, s.version, part, count,
                    min, max, palette, pos, st, masks));
        }
        // The tick loop sees the new version through watchers and re-queues every part for each
        // viewer.
        s.parts = parts;
    }
}
