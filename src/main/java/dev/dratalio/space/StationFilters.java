package dev.dratalio.space;

import dev.dratalio.Config;
import dev.dratalio.DratalioSounds;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.block.StationFilterBlock;
import dev.dratalio.jump.Ship;
import dev.dratalio.jump.ShipLife;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Tracks Station Filters and the sealed rooms they keep pressurized.
 *
 * <p>A room is active when its air is fully enclosed, within {@value #RANGE} blocks of a filter,
 * no larger than a million blocks, and its hull connects to a stellar base beacon. Rescans run on
 * the server tick, a bounded number of steps at a time.</p>
 */
@EventBusSubscriber(modid = "dratalio")
public final class StationFilters {

    /** Filters reach {@value #RANGE} blocks in every direction. */
    public static final int RANGE = 100;
    /** Hard cap on one room's sealed volume. */
    public static final int MAX_VOLUME = 1_000_000;
    /** Flood-fill steps a rescan may take per server tick. */
    private static final int STEPS_PER_TICK = 20_000;
    /** Every this many steps, rays are cast to look for open space. */
    private static final int RAY_EVERY = 256;
    /** How far one such ray reaches. */
    private static final int RAY_LENGTH = 512;
    /** Doors are watched this often. */
    private static final int DOOR_CHECK_TICKS = 20;
    /** Filters that are not active are retried at most this often while a player is near. */
    private static final int RETRY_TICKS = 600;

    /** Why a volume is (not) residential. Drives the filter's screen and light. */
    public enum Status {
        /** Not yet scanned. */
        PENDING,
        /** Sealed, within range, and connected to a stellar base. */
        ACTIVE,
        /** The connected air reaches open space, unloaded blocks or the edge of the world. */
        OPEN,
        /** Part of the connected air lies outside every filter's reach. */
        OVER_RANGE,
        /** More than a million blocks connected. */
        TOO_BIG,
        /** Sealed and in range, but the hull connects to no stellar base. */
        NO_BASE,
        /** No air next to the filter. */
        NO_ROOM,
        /** Not in a system's space dimension, so there is no vacuum to hold out. */
        NOT_SPACE
    }

    private static final class Filter {
        final BlockPos pos;
        Status status = Status.PENDING;
        int volume;
        /** Waiting for a rescan. */
        boolean dirty = true;
        /** The first tick the rescan may start. */
        long due;
        /** Earliest tick for a retry while a player is near. */
        long retry;

        Filter(BlockPos pos) {
            this.pos = pos;
        }
    }

    /** One resolved room: its sealed volume as bounds plus a bitset, with the filters inside it. */
    private static final class Room {
        int ox, oy, oz;
        int nx, ny, nz;
        BitSet cells;
        int volume;
        Set<BlockPos> filters = new HashSet<>();
        /** Doors touching the volume, with whether each sealed when the room was built. */
        long[] doors = new long[0];
        boolean[] doorSeal = new boolean[0];

        boolean contains(int x, int y, int z) {
            int i = x - ox;
            int j = y - oy;
            int k = z - oz;
            // Bounds are checked before the bitset is read, so a point outside the box never maps
            // onto another cell's index.
            return i >= 0 && j >= 0 && k >= 0 && i < nx && j < ny && k < nz && cells.get((i * ny + j) * nz + k);
        }

        /** Within {@code margin} blocks of the volume's bounds. */
        boolean near(int x, int y, int z, int margin) {
            return x >= ox - margin && y >= oy - margin && z >= oz - margin
                    && x < ox + nx + margin && y < oy + ny + margin && z < oz + nz + margin;
        }

        /** In the volume or directly next to one of its cells. */
        boolean touches(int x, int y, int z) {
            // The cheap box test runs first, so the six neighbour lookups only happen within one
            // block of the bounds.
            if (!near(x, y, z, 1)) return false;
            if (contains(x, y, z)) return true;
            for (Direction d : Direction.values()) {
                if (contains(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ())) return true;
            }
            return false;
        }
    }

    private static final Map<ResourceKey<Level>, Map<BlockPos, Filter>> FILTERS = new HashMap<>();
    private static final Map<ResourceKey<Level>, List<Room>> ROOMS = new HashMap<>();
    private static Job job;
    private static MinecraftServer owner;

    private StationFilters() {}

    // ---- Registry -----------------------------------------------------------------------------

    /** Registers a filter and queues its first scan. */
    public static void track(ServerLevel level, BlockPos pos) {
        own(level.getServer());
        Filter f = FILTERS.computeIfAbsent(level.dimension(), k -> new HashMap<>())
                .computeIfAbsent(pos.immutable(), Filter::new);
        f.dirty = true;
        f.due = level.getGameTime() + 1;
    }

    /**
     * Forgets a removed filter: rooms left with no filter are breached, the other filters of its
     * rooms are rescanned.
     */
    public static void untrack(ServerLevel level, BlockPos pos) {
        Map<BlockPos, Filter> m = FILTERS.get(level.dimension());
        if (m == null || m.remove(pos) == null) return;
        List<Room> rooms = ROOMS.get(level.dimension());
        if (rooms == null) return;
        List<Room> lost = new ArrayList<>();
        for (Room r : rooms) {
            // Only rooms holding this filter are affected. A room with other filters keeps its
            // cells until their rescan commits.
            if (!r.filters.remove(pos)) continue;
            if (r.filters.isEmpty()) lost.add(r);
            // m is the live map with this filter already removed, so the lookups only hit the
            // room's remaining filters.
            for (BlockPos other : r.filters) dirty(level, m.get(other), 1);
        }
        if (lost.isEmpty()) return;
        rooms.removeAll(lost);
        for (Room r : lost) breach(level, r, pos);
    }

    private static void own(MinecraftServer server) {
        if (owner == server) return;
        owner = server;
        FILTERS.clear();
        ROOMS.clear();
        job = null;
    }

    /** The station's base just (de)activated: every filter's answer may have changed. */
    public static void basesChanged(ServerLevel level) {
        Map<BlockPos, Filter> m = FILTERS.get(level.dimension());
        if (m == null) return;
        for (Filter f : m.values()) dirty(level, f, 1);
    }

    private static void dirty(ServerLevel level, Filter f, int delay) {
        if (f == null) return;
        // Only an idle filter gets a new due tick, so repeated edits never push a queued scan back.
        if (!f.dirty) f.due = level.getGameTime() + delay;
        f.dirty = true;
    }

    // ---- Queries ------------------------------------------------------------------------------

    public static Status status(Level level, BlockPos pos) {
        Map<BlockPos, Filter> m = FILTERS.get(level.dimension());
        Filter f = m == null ? null : m.get(pos);
        return f == null ? Status.PENDING : f.status;
    }

    public static int volume(Level level, BlockPos pos) {
        Map<BlockPos, Filter> m = FILTERS.get(level.dimension());
        Filter f = m == null ? null : m.get(pos);
        return f == null ? 0 : f.volume;
    }

    public static boolean inRoom(Level level, BlockPos pos) {
        List<Room> rooms = ROOMS.get(level.dimension());
        if (rooms == null) return false;
        for (Room r : rooms) {
            if (r.contains(pos.getX(), pos.getY(), pos.getZ())) return true;
        }
        return false;
    }

    public static boolean inside(ServerPlayer player) {
        List<Room> rooms = ROOMS.get(player.level().dimension());
        if (rooms == null || rooms.isEmpty()) return false;
        BlockPos feet = player.blockPosition();
        BlockPos eyes = BlockPos.containing(player.getEyePosition());
        for (Room r : rooms) {
            if (r.contains(feet.getX(), feet.getY(), feet.getZ())
                    || r.contains(eyes.getX(), eyes.getY(), eyes.getZ())) return true;
        }
        return false;
    }

    /**
     * Distance from the player to the nearest sealed room, scanned out as far as {@code max}: 0
     * inside, more for outside, and over {@code max} when no room is that near.
     */
    public static int insideDistance(ServerPlayer player, int max) {
        List<Room> rooms = ROOMS.get(player.level().dimension());
        if (rooms == null || rooms.isEmpty()) return max + 1;
        if (inside(player)) return 0;
        BlockPos feet = player.blockPosition();
        BlockPos eyes = BlockPos.containing(player.getEyePosition());
        int best = max + 1;
        for (Room r : rooms) {
            // The margin is max + 2 because the scan can reach max blocks from the eyes, which may
            // sit one block above the feet.
            if (!r.near(feet.getX(), feet.getY(), feet.getZ(), max + 2)) continue;
            for (BlockPos p : new BlockPos[] {feet, eyes}) {
                for (int dx = -max; dx <= max; dx++) {
                    for (int dy = -max; dy <= max; dy++) {
                        for (int dz = -max; dz <= max; dz++) {
                            // Distance is Chebyshev: the largest single-axis offset. A cell at
                            // offset (3, -1, 2) is distance 3.
                            int d = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
                            if (d < best && r.contains(p.getX() + dx, p.getY() + dy, p.getZ() + dz)) best = d;
                        }
                    }
                }
            }
            // Once a room at distance 1 is found, the scan stops. Inside, at 0, was already
            // handled by inside().
            if (best <= 1) break;
        }
        return best;
    }

    // ---- Change detection ---------------------------------------------------------------------

    private static void changed(ServerLevel level, BlockPos pos, BlockState state, int delay) {
        Map<BlockPos, Filter> m = FILTERS.get(level.dimension());
        if (m == null || m.isEmpty()) return;
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        Boolean seal = state == null ? null : ShipLife.sealing(level, pos, state);
        // A change matters to a room when a sealing block appears inside it or a non-sealing block
        // appears next to it; with no state known, anything touching the room counts.
        List<Room> rooms = ROOMS.get(level.dimension());
        if (rooms != null) {
            for (Room r : rooms) {
                if (!r.near(x, y, z, 1)) continue;
                boolean in = r.contains(x, y, z);
                // With a known state, a change inside the room matters only if it now seals. A
                // change outside matters only if it stops sealing while touching a cell. With a
                // null state, as from a right-click, any touch counts.
                boolean matters = seal == null ? r.touches(x, y, z)
                        : in ? seal : (!seal && r.touches(x, y, z));
                if (!matters) continue;
                for (BlockPos f : r.filters) dirty(level, m.get(f), delay);
            }
        }
        // Filters that are not active rescan when something changes within their reach.
        for (Filter f : m.values()) {
            if (f.status == Status.ACTIVE || f.status == Status.NOT_SPACE) continue;
            // Reach is compared against RANGE + 1, so a block just past the edge of a filter's
            // reach, which can bound its air, still counts.
            if (Math.abs(f.pos.getX() - x) > RANGE + 1 || Math.abs(f.pos.getY() - y) > RANGE + 1
                    || Math.abs(f.pos.getZ() - z) > RANGE + 1) continue;
            // Inactive filters wait at least DOOR_CHECK_TICKS. That way a burst of nearby edits
            // does not start a rescan on every change.
            dirty(level, f, Math.max(delay, DOOR_CHECK_TICKS));
        }
    }

    @SubscribeEvent
    public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || FILTERS.isEmpty()) return;
        changed(level, event.getPos(), event.getState(), 2);
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || FILTERS.isEmpty()) return;
        // A break is reported as air. For a room it then matters only when it opens a block next
        // to the volume.
        changed(level, event.getPos(), Blocks.AIR.defaultBlockState(), 2);
    }

    /**
     * A right-click may toggle a door or trapdoor; the new state is read when the scan runs, a
     * few ticks later.
     */
    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level) || FILTERS.isEmpty()) return;
        changed(level, event.getPos(), null, 2);
    }

    // ---- The tick -----------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (FILTERS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        // If the server instance changed, every map is cleared before use, so positions from an
        // earlier server never carry over.
        own(server);
        // Checked again because own() may just have cleared everything.
        if (FILTERS.isEmpty()) return;

        if (job != null) {
            // The job is tied to one dimension. If that level is no longer available, the job is
            // dropped without committing, and its filters already had dirty cleared in add().
            ServerLevel level = server.getLevel(job.dim);
            if (level == null) {
                job = null;
            } else if (job.run(level, STEPS_PER_TICK)) {
                job.commit(level);
                job = null;
            }
        }
        for (Map.Entry<ResourceKey<Level>, Map<BlockPos, Filter>> e : FILTERS.entrySet()) {
            ServerLevel level = server.getLevel(e.getKey());
            if (level == null) continue;
            long now = level.getGameTime();
            if (now % DOOR_CHECK_TICKS == 0) checkDoors(level);
            boolean space = Planets.systemBySpace(e.getKey()) != null;
            // Inactive filters with a living player in reach are retried now and then.
            for (Filter f : List.copyOf(e.getValue().values())) {
                if (!space) {
                    if (f.dirty) notSpace(level, f);
                    continue;
                }
                // This runs at most every DOOR_CHECK_TICKS, and only after the retry tick set at
                // commit, so an inactive filter near a player is rescanned at most every
                // RETRY_TICKS.
                if (now % DOOR_CHECK_TICKS == 0 && !f.dirty
                        && f.status != Status.ACTIVE && now >= f.retry && !level.getEntitiesOfClass(
                        ServerPlayer.class,
                        new AABB(f.pos.getX() - RANGE, f.pos.getY() - RANGE, f.pos.getZ() - RANGE,
                                f.pos.getX() + RANGE + 1, f.pos.getY() + RANGE + 1, f.pos.getZ() + RANGE + 1),
                        LivingEntity::isAlive).isEmpty()) {
                    dirty(level, f, 0);
                }
                // Only one job exists at a time across all dimensions. Other due filters simply
                // wait for a later tick.
                if (job == null && f.dirty && now >= f.due) job = new Job(level, f);
            }
        }
    }

    private static void notSpace(ServerLevel level, Filter f) {
        f.dirty = false;
        f.status = Status.NOT_SPACE;
        f.volume = 0;
        light(level, f.pos, false);
    }

    private static void light(ServerLevel level, BlockPos pos, boolean on) {
        BlockState s = level.getBlockState(pos);
        if (!s.is(DratalioBlocks.STATION_FILTER.get())) return;
        if (s.getValue(StationFilterBlock.LIT) != on) level.setBlock(pos, s.setValue(StationFilterBlock.LIT, on), Block.UPDATE_CLIENTS);
    }

    /** Rescans a room when one of its remembered doors changed between sealing and open. */
    private static void checkDoors(ServerLevel level) {
        List<Room> rooms = ROOMS.get(level.dimension());
        Map<BlockPos, Filter> m = FILTERS.get(level.dimension());
        if (rooms == null || m == null) return;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (Room r : rooms) {
            for (int i = 0; i < r.doors.length; i++) {
                mp.set(r.doors[i]);
                if (!level.isLoaded(mp)) continue;
                boolean seal = ShipLife.sealing(level, mp, level.getBlockState(mp));
                // Only a change from the seal state recorded when the room was built triggers a
                // rescan. A door in an unloaded chunk is skipped, not treated as open.
                if (seal == r.doorSeal[i]) continue;
                for (BlockPos f : r.filters) dirty(level, m.get(f), 0);
                // One changed door is enough to dirty every filter of this room, so the rest of
                // its doors are skipped.
                break;
            }
        }
    }

    private static boolean door(BlockState s) {
        return s.is(BlockTags.DOORS) || s.is(BlockTags.TRAPDOORS) || s.is(BlockTags.FENCE_GATES);
    }

    // ---- The walk -----------------------------------------------------------------------------

    /** What one filter's walk has learned so far. */
    private static final class Region {
        final LongOpenHashSet seen = new LongOpenHashSet();
        final LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        /** Air found outside every known filter's reach, retried once more filters are found. */
        LongArrayList pending = new LongArrayList();
        final LongOpenHashSet doors = new LongOpenHashSet();
        final Set<BlockPos> filters = new LinkedHashSet<>();
        final List<BlockPos> candidates;
        Status result;
        int sinceRay;
        /** Hull blocks walked while searching for a base. */
        LongOpenHashSet station;
        LongArrayFIFOQueue stationQueue;

        Region(BlockPos filter, BlockPos seed, List<BlockPos> candidates) {
            this.candidates = candidates;
            filters.add(filter);
            seen.add(seed.asLong());
            queue.enqueue(seed.asLong());
        }

        boolean inRange(int x, int y, int z) {
            return reach(candidates, x, y, z) || reach(filters, x, y, z);
        }

        boolean covered() {
            LongIterator it = seen.iterator();
            while (it.hasNext()) {
                long p = it.nextLong();
                if (!reach(filters, BlockPos.getX(p), BlockPos.getY(p), BlockPos.getZ(p))) return false;
            }
            return true;
        }

        private static boolean reach(Collection<BlockPos> list, int x, int y, int z) {
            for (BlockPos f : list) {
                if (Math.abs(x - f.getX()) <= RANGE && Math.abs(y - f.getY()) <= RANGE && Math.abs(z - f.getZ()) <= RANGE) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A rescan of the first filter and every filter its rooms connect to, advanced a budget of
     * steps per tick.
     */
    private static final class Job {
        final ResourceKey<Level> dim;
        final LinkedHashSet<BlockPos> todo = new LinkedHashSet<>();
        final Set<BlockPos> all = new HashSet<>();
        final List<Region> done = new ArrayList<>();
        final Map<BlockPos, Set<Region>> byFilter = new HashMap<>();
        Region current;
        BlockPos currentFilter;
        int face;

        Job(ServerLevel level, Filter first) {
            dim = level.dimension();
            add(level, first.pos);
        }

        void add(ServerLevel level, BlockPos pos) {
            // Each filter enters a job once. Clearing dirty here keeps onServerTick from starting
            // a second job for it while this one runs.
            if (!all.add(pos)) return;
            todo.add(pos);
            Map<BlockPos, Filter> m = FILTERS.get(dim);
            Filter f = m == null ? null : m.get(pos);
            if (f != null) f.dirty = false;
            byFilter.computeIfAbsent(pos, k -> new LinkedHashSet<>());
        }

        /** @return {@code true} once every filter it reached has a result. */
        boolean run(ServerLevel level, int budget) {
            while (budget > 0) {
                if (current == null) {
                    if (!nextRegion(level)) return true;
                    continue;
                }
                budget -= step(level, current, budget);
                if (current.result == null) continue;
                for (BlockPos f : current.filters) {
                    // Filters met along the way are scanned in the same job.
                    if (FILTERS.getOrDefault(dim, Map.of()).containsKey(f)) add(level, f);
                    byFilter.computeIfAbsent(f, k -> new LinkedHashSet<>()).add(current);
                }
                done.add(current);
                current = null;
            }
            return false;
        }

        private boolean nextRegion(ServerLevel level) {
            while (true) {
                if (currentFilter == null) {
                    if (todo.isEmpty()) return false;
                    currentFilter = todo.iterator().next();
                    todo.remove(currentFilter);
                    face = 0;
                    // The position may no longer hold a filter block, for example when removal has
                    // not been untracked yet. It is skipped and gets no region, so commit sets it
                    // to NO_ROOM.
                    if (!level.getBlockState(currentFilter).is(DratalioBlocks.STATION_FILTER.get())) {
                        currentFilter = null;
                        continue;
                    }
                }
                while (face < 6) {
                    BlockPos seed = currentFilter.relative(Direction.values()[face++]);
                    // Sealing or unloaded neighbours give no seed. If all six fail, the filter
                    // borders no region and ends as NO_ROOM.
                    if (!level.isLoaded(seed) || ShipLife.sealing(level, seed, level.getBlockState(seed))) continue;
                    // One room, one answer: a filter whose seed another filter's walk already reached
                    // takes that walk's answer instead of running its own.
                    Region known = null;
                    // Every done region is checked, and the last one holding the seed wins.
                    // Regions from one job do not overlap in seen air, so at most one matches.
                    for (Region r : done) {
                        if (r.seen.contains(seed.asLong())) known = r;
                    }
                    if (known != null) {
                        known.filters.add(currentFilter);
                        byFilter.get(currentFilter).add(known);
                        continue;
                    }
                    current = new Region(currentFilter, seed,
                            List.copyOf(FILTERS.getOrDefault(dim, Map.of()).keySet()));
                    return true;
                }
                currentFilter = null;
            }
        }

        private int step(ServerLevel level, Region r, int budget) {
            if (r.station != null) return stationStep(level, r, budget);
            BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
            int used = 0;
            while (used < budget) {
                if (r.queue.isEmpty()) {
                    // Air left outside reach may have come into reach as more filters were found.
                    LongArrayList still = new LongArrayList();
                    boolean grew = false;
                    // Pending air is re-tested only once the queue is empty, so it waits until the
                    // walk has met every filter it can.
                    for (int i = 0; i < r.pending.size(); i++) {
                        long p = r.pending.getLong(i);
                        if (r.inRange(BlockPos.getX(p), BlockPos.getY(p), BlockPos.getZ(p))) {
                            r.queue.enqueue(p);
                            grew = true;
                        } else {
                            still.add(p);
                        }
                    }
                    r.pending = still;
                    if (grew) continue;
                    // Either leftover air is out of every filter's reach, or some seen air is
                    // within a candidate's reach but not within the reach of a filter this walk
                    // met.
                    if (!r.pending.isEmpty() || !r.covered()) {
                        r.result = Status.OVER_RANGE;
                        return used;
                    }
                    // Sealed and fully within the room's filters' reach: look for a base through the hull.
                    r.station = new LongOpenHashSet();
                    r.stationQueue = new LongArrayFIFOQueue();
                    for (BlockPos f : r.filters) {
                        r.station.add(f.asLong());
                        r.stationQueue.enqueue(f.asLong());
                    }
                    // The hull search continues in the same tick with the remaining budget.
                    return used + stationStep(level, r, budget - used);
                }
                long c = r.queue.dequeueLong();
                used++;
                int x = BlockPos.getX(c);
                int y = BlockPos.getY(c);
                int z = BlockPos.getZ(c);
                // Now and then, check whether open space lies in a straight line from here.
                if (++r.sinceRay >= RAY_EVERY) {
                    r.sinceRay = 0;
                    if (escapes(level, x, y, z)) {
                        r.result = Status.OPEN;
                        return used;
                    }
                }
                for (Direction d : Direction.values()) {
                    mp.set(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ());
                    long n = mp.asLong();
                    // Sealing blocks are never added to seen, so a wall block reachable from
                    // several cells is looked up each time.
                    if (r.seen.contains(n)) continue;
                    // Any step that would enter unloaded or out-of-height blocks makes the room
                    // OPEN, even if it would be sealed.
                    if (level.isOutsideBuildHeight(mp) || !level.isLoaded(mp)) {
                        r.result = Status.OPEN;
                        return used;
                    }
                    BlockState s = level.getBlockState(mp);
                    if (ShipLife.sealing(level, mp, s)) {
                        if (s.is(DratalioBlocks.STATION_FILTER.get())) r.filters.add(mp.immutable());
                        else if (door(s)) r.doors.add(n);
                    } else {
                        r.seen.add(n);
                        // The size check comes right after adding, so seen holds at most
                        // MAX_VOLUME + 1 cells when TOO_BIG is returned.
                        if (r.seen.size() > MAX_VOLUME) {
                            r.result = Status.TOO_BIG;
                            return used;
                        }
                        // Air out of reach is still marked seen, so it counts toward the volume
                        // and coverage, but it is not expanded until some filter reaches it.
                        if (r.inRange(mp.getX(), mp.getY(), mp.getZ())) r.queue.enqueue(n);
                        else r.pending.add(n);
                    }
                }
            }
            return used;
        }

        /**
         * Walks the hull outward from the room's filters until it reaches a stellar base beacon,
         * runs out of hull, or grows past the configured block limit.
         */
        private int stationStep(ServerLevel level, Region r, int budget) {
            BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
            int used = 0;
            while (used < budget) {
                // The limit is checked before each dequeue, so the station set may go past the
                // configured size by up to five blocks from the last expansion.
                if (r.stationQueue.isEmpty() || r.station.size() > Config.STATION_MAX_BLOCKS.get()) {
                    r.result = Status.NO_BASE;
                    r.station = null;
                    r.stationQueue = null;
                    return used;
                }
                long c = r.stationQueue.dequeueLong();
                used++;
                int x = BlockPos.getX(c);
                int y = BlockPos.getY(c);
                int z = BlockPos.getZ(c);
                for (Direction d : Direction.values()) {
                    mp.set(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ());
                    long n = mp.asLong();
                    // Unloaded or out-of-height hull is skipped here rather than failing, unlike
                    // in the air walk.
                    if (r.station.contains(n) || level.isOutsideBuildHeight(mp) || !level.isLoaded(mp)) continue;
                    BlockState s = level.getBlockState(mp);
                    // A beacon counts only if it is a stellar base.
                    if (s.is(Blocks.BEACON) && StellarBases.isBase(level, mp)) {
                        r.result = Status.ACTIVE;
                        r.station = null;
                        r.stationQueue = null;
                        return used;
                    }
                    // Only ship blocks carry the search further.
                    if (Ship.shipBlock(level, mp, s)) {
                        r.station.add(n);
                        r.stationQueue.enqueue(n);
                    }
                }
            }
            return used;
        }

        /**
         * True if a straight line in some direction leaves the loaded world or runs
         * {@value #RAY_LENGTH} blocks without meeting a sealing block.
         */
        private static boolean escapes(ServerLevel level, int x, int y, int z) {
            BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
            for (Direction d : Direction.values()) {
                boolean blocked = false;
                for (int k = 1; k <= RAY_LENGTH; k++) {
                    mp.set(x + d.getStepX() * k, y + d.getStepY() * k, z + d.getStepZ() * k);
                    // Leaving the loaded world or build height counts as escape, since blocked
                    // stays false.
                    if (level.isOutsideBuildHeight(mp) || !level.isLoaded(mp)) break;
                    if (ShipLife.sealing(level, mp, level.getBlockState(mp))) {
                        blocked = true;
                        break;
                    }
                }
                // One clear direction is enough. All six must hit a sealing block within
                // RAY_LENGTH for the room to stay a candidate.
                if (!blocked) return true;
            }
            return false;
        }

        void commit(ServerLevel level) {
            Map<BlockPos, Filter> m = FILTERS.getOrDefault(dim, Map.of());
            List<Room> rooms = ROOMS.computeIfAbsent(dim, k -> new ArrayList<>());
            // Rooms of every filter this job walked are replaced by the new results.
            List<Room> old = new ArrayList<>();
            for (Room r : rooms) {
                for (BlockPos f : r.filters) {
                    // A room is replaced if any of its filters was walked in this job, even when
                    // other filters in it were not.
                    if (all.contains(f)) {
                        old.add(r);
                        break;
                    }
                }
            }
            rooms.removeAll(old);

            boolean space = Planets.systemBySpace(dim) != null;
            List<Room> fresh = new ArrayList<>();
            for (Region r : done) {
                // Only active regions become rooms. A region is also dropped if the dimension
                // stopped being space while the job ran.
                if (r.result == Status.ACTIVE && space) fresh.add(room(level, r));
            }
            rooms.addAll(fresh);

            for (BlockPos pos : all) {
                Filter f = m.get(pos);
                if (f == null) continue;
                Status before = f.status;
                Status now = Status.NO_ROOM;
                int volume = 0;
                for (Region r : byFilter.getOrDefault(pos, Set.of())) {
                    // The best-ranked result among a filter's bordering regions wins. Volumes of
                    // all active regions it touches are added up, for example 400 + 250 = 650.
                    if (rank(r.result) > rank(now)) now = r.result;
                    if (r.result == Status.ACTIVE) volume += r.seen.size();
                }
                if (!space) now = Status.NOT_SPACE;
                f.status = now;
                f.volume = now == Status.ACTIVE ? volume : 0;
                // Every walked filter gets a retry tick, so an inactive one is not retried again
                // right away.
                f.retry = level.getGameTime() + RETRY_TICKS;
                light(level, pos, now == Status.ACTIVE);
                // The first result after registering sets the status and light without a sound.
                if (before == Status.PENDING) continue;
                if (before != Status.ACTIVE && now == Status.ACTIVE) {
                    level.playSound(null, pos, DratalioSounds.SHIP_PRESSURIZE.get(), SoundSource.BLOCKS, 0.7f, 1.0f);
                } else if (before == Status.ACTIVE && now != Status.ACTIVE) {
                    level.playSound(null, pos, DratalioSounds.SHIP_DECOMPRESS.get(), SoundSource.BLOCKS, 1.0f, 0.9f + level.random.nextFloat() * 0.2f);
                }
            }

            // Players left in a replaced room and in no new one are warned.
            for (Room r : old) breach(level, r, null);
        }

        /** Priority when a filter borders several regions; the highest wins. */
        private static int rank(Status s) {
            return switch (s) {
                case ACTIVE -> 6;
                case NO_BASE -> 5;
                case OVER_RANGE -> 4;
                case TOO_BIG -> 3;
                case OPEN -> 2;
                default -> 1;
            };
        }

        private static Room room(ServerLevel level, Region r) {
            int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
            int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
            LongIterator it = r.seen.iterator();
            while (it.hasNext()) {
                long p = it.nextLong();
                int x = BlockPos.getX(p), y = BlockPos.getY(p), z = BlockPos.getZ(p);
                x0 = Math.min(x0, x);
                y0 = Math.min(y0, y);
                z0 = Math.min(z0, z);
                x1 = Math.max(x1, x);
                y1 = Math.max(y1, y);
                z1 = Math.max(z1, z);
            }
            Room room = new Room();
            room.ox = x0;
            room.oy = y0;
            room.oz = z0;
            room.nx = x1 - x0 + 1;
            room.ny = y1 - y0 + 1;
            room.nz = z1 - z0 + 1;
            // The bitset spans the whole bounding box, not just the volume. Because walks stop
            // past MAX_VOLUME seen cells, a long thin room can still yield a box far larger than
            // its volume.
            room.cells = new BitSet(room.nx * room.ny * room.nz);
            it = r.seen.iterator();
            while (it.hasNext()) {
                long p = it.nextLong();
                // Cells are laid out x-major, then y, then z: cell (i, j, k) sits at (i * ny + j)
                // * nz + k, which contains() reads back with the same formula. With ny = 3 and nz
                // = 4, cell (1, 2, 3) is bit (1 * 3 + 2) * 4 + 3 = 23.
                room.cells.set(((BlockPos.getX(p) - x0) * room.ny + (BlockPos.getY(p) - y0)) * room.nz + (BlockPos.getZ(p) - z0));
            }
            room.volume = r.seen.size();
            room.filters = new HashSet<>(r.filters);
            room.doors = r.doors.toLongArray();
            room.doorSeal = new boolean[room.doors.length];
            BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
            for (int i = 0; i < room.doors.length; i++) {
                mp.set(room.doors[i]);
                room.doorSeal[i] = ShipLife.sealing(level, mp, level.getBlockState(mp));
            }
            return room;
        }
    }

    /** Warns players who were in a lost room and are in no other room now. */
    private static void breach(ServerLevel level, Room r, BlockPos at) {
        // With a null position no sound plays. commit() passes null, since it plays its own sounds
        // per filter.
        if (at != null) level.playSound(null, at, DratalioSounds.SHIP_DECOMPRESS.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
        // The search box is inflated by one, so players at the box edge are still fetched before
        // the exact cell test.
        AABB box = new AABB(r.ox, r.oy, r.oz, r.ox + r.nx, r.oy + r.ny, r.oz + r.nz).inflate(1.0);
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, box, LivingEntity::isAlive)) {
            BlockPos feet = p.blockPosition();
            BlockPos eyes = BlockPos.containing(p.getEyePosition());
            if (!r.contains(feet.getX(), feet.getY(), feet.getZ())
                    && !r.contains(eyes.getX(), eyes.getY(), eyes.getZ())) continue;
            // This runs after the lost room was removed from ROOMS, so inside() only sees the
            // remaining rooms.
            if (inside(p)) continue;
            p.displayClientMessage(Component.translatable("message.dratalio.filter.breach")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), true);
        }
    }
}
