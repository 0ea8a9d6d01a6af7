package dev.dratalio.jump;

import dev.dratalio.Dratalio;
import dev.dratalio.block.JumpTerminalBlockEntity;
import dev.dratalio.flight.Cruise;
import dev.dratalio.flight.ShipBeacon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Moves a ship's hull block by block from one place to another, possibly in another level:
 * finding room for it (in the lane, parked in open space, or landed on a planet), carrying the
 * blocks with their block-entity data, and keeping the hull's chunks loaded while it waits.
 *
 * <p>Every move is a displacement: each hull block {@code p} goes to {@code p + off}, so the
 * terminal's plan (stored as offsets from the terminal) stays valid.
 */
@EventBusSubscriber(modid = "dratalio")
public final class ShipMover {
    /** What a hull may overwrite in space or in the lane: air and natural asteroid rock. */
    public static final Predicate<BlockState> ASTEROID_ONLY = st -> st.isAir() || Ship.natural(st);

    /** What a hull may overwrite on planet ground: air, replaceable plants and fluids, flowers, leaves. */
    public static final Predicate<BlockState> PLANTS = st -> st.isAir() || st.canBeReplaced()
            || st.is(BlockTags.FLOWERS) || st.is(BlockTags.LEAVES);

    /**
     * Block flags for the move: clients are told, but neighbours get no shape update, so attached
     * blocks (torches, doors) don't pop off while the hull is half moved.
     */
    private static final int FLAGS = 2 | 16;
    /** Empty blocks kept between a hull and another candidate place. */
    private static final int GAP = 4;
    /** Candidate places tried on each side of the wanted spot. */
    private static final int TRIES = 12;

    /**
     * The chunk ticket that holds a hull. Same ordering as the preload tickets.
     */
    private static final TicketType<ChunkPos> TICKET = TicketType.create("dratalio_ship",
            Comparator.comparingLong(ChunkPos::toLong));
    /** A held hull lapses this long after its last {@link #hold}, in server ticks. */
    private static final int HOLD_TICKS = 100;

    /** The ticket a slot holds: dimension, centre chunk and radius (its lapse tick is in EXPIRY). */
    private record Held(ResourceKey<Level> dim, ChunkPos center, int radius) {}

    /**
     * Slot to the ticket it holds now, and slot to the tick its hold lapses. Both maps use the
     * same slot keys and are cleared together when the server changes.
     */
    private static final Map<Integer, Held> HELD = new HashMap<>();
    private static final Map<Integer, Integer> EXPIRY = new HashMap<>();
    /** Tickets written on THIS server; a new server starts from nothing. */
    private static MinecraftServer owner;

    private ShipMover() {
    }

    // ---------------------------------------------------------------------------------------
    // Finding room
    // ---------------------------------------------------------------------------------------

    /**
     * Room for the hull in {@code dest} near {@code searchFrom}, where the terminal would go.
     *
     * @return the displacement to apply to every hull block, or {@code null} if there is no room.
     */
    public static BlockPos findOffset(Ship ship, BlockPos terminal, ServerLevel dest, BlockPos searchFrom) {
        // The displacement that puts the terminal at searchFrom. For example, terminal (10, 64, 0)
        // and searchFrom (1000, 64, 0) give (990, 0, 0).
        return search(ship, dest, searchFrom.subtract(terminal), ASTEROID_ONLY);
    }

    /**
     * Room to park the hull in {@code level} near {@code near} (a space position).
     *
     * @return the displacement, or {@code null} if there is no room.
     */
    public static BlockPos findParking(Ship ship, BlockPos anchor, ServerLevel level, BlockPos near) {
        return search(ship, level, near.subtract(anchor), ASTEROID_ONLY);
    }

    /**
     * The hull set down on the ground around column ({@code x}, {@code z}): its lowest blocks rest
     * on the highest ground beneath them. Nearby columns are tried when the spot is taken.
     *
     * @return the displacement, or {@code null} if there is nowhere to land.
     */
    public static BlockPos findLanding(Ship ship, BlockPos anchor, ServerLevel ground, int x, int z) {
        // One step between landing columns is the hull footprint plus GAP. An 8-wide hull steps 12
        // blocks, so neighbouring candidates never overlap.
        int sx = ship.max().getX() - ship.min().getX() + 1 + GAP;
        int sz = ship.max().getZ() - ship.min().getZ() + 1 + GAP;
        // The wanted column first, then the eight around it, one hull footprint apart.
        for (int[] d : AROUND) {
            BlockPos off = land(ship, anchor, ground, x + d[0] * sx, z + d[1] * sz);
            // land only rests the hull on the ground. The whole hull must still fit among PLANTS.
            if (off != null && free(ship, ground, off, PLANTS)) return off;
        }
        return null;
    }

    /**
     * Centre first, then the four sides, then the four diagonals.
     */
    private static final int[][] AROUND = {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    /** The offset resting the hull on the ground with the terminal over (x, z), or null over the void. */
    private static BlockPos land(Ship ship, BlockPos anchor, ServerLevel ground, int x, int z) {
        int ox = x - anchor.getX(), oz = z - anchor.getZ();
        // Loads every chunk under the footprint before the heightmap is read. Only X and Z of the
        // box matter here.
        loadChunks(ground, ship.min().offset(ox, 0, oz), ship.max().offset(ox, 0, oz));
        // The lowest hull block of each column.
        Map<BlockPos, Integer> bottom = new HashMap<>();
        for (BlockPos p : ship.blocks()) {
            // Keyed by column with Y set to 0, so merge keeps the lowest Y in each column.
            bottom.merge(new BlockPos(p.getX(), 0, p.getZ()), p.getY(), Math::min);
        }
        // The largest lift over all columns wins, so the hull rests on the highest ground and
        // hangs above the lower parts. For example, bottom 60 over ground 70 needs +10 and bottom
        // 61 over ground 65 needs +4, so oy is 10.
        int oy = Integer.MIN_VALUE;
        boolean solid = false;
        for (Map.Entry<BlockPos, Integer> e : bottom.entrySet()) {
            // The first free Y above the ground of that column.
            int top = ground.getHeight(Heightmap.Types.MOTION_BLOCKING, e.getKey().getX() + ox, e.getKey().getZ() + oz);
            // An empty column reports the minimum build height, so solid stays false only when
            // every column is void.
            if (top > ground.getMinBuildHeight()) solid = true;
            oy = Math.max(oy, top - e.getValue());
        }
        if (!solid) return null; // nothing but void under the hull
        // Refused when the lift would push the top of the hull past the build limit.
        if (ship.max().getY() + oy >= ground.getMaxBuildHeight()) return null;
        return new BlockPos(ox, oy, oz);
    }

    /**
     * The wanted offset if the hull fits there, otherwise the nearest free one along the axes,
     * one hull length apart. Heights are kept inside the level.
     */
    private static BlockPos search(Ship ship, ServerLevel level, BlockPos wanted, Predicate<BlockState> clearable) {
        // Bounds on the Y offset that keep the whole hull inside the level. On a level from -64 to
        // 319, a hull spanning Y 60..70 gives lo = -124 and hi = 249.
        int lo = level.getMinBuildHeight() - ship.min().getY();
        int hi = level.getMaxBuildHeight() - 1 - ship.max().getY();
        if (lo > hi) return null; // taller than the level
        // Only Y is clamped. X and Z stay as wanted.
        BlockPos base = new BlockPos(wanted.getX(), Math.max(lo, Math.min(hi, wanted.getY())), wanted.getZ());
        if (free(ship, level, base, clearable)) return base;
        // Each step is the hull size plus GAP, so candidates within one axis don't overlap.
        int sx = ship.max().getX() - ship.min().getX() + 1 + GAP;
        int sy = ship.max().getY() - ship.min().getY() + 1 + GAP;
        int sz = ship.max().getZ() - ship.min().getZ() + 1 + GAP;
        // A lane hull must stay in its slot: it only looks across the lane and up and down.
        boolean lane = Cruise.inLane(level.dimension(), ship.min().getX() + base.getX());
        // Rings grow outwards, so the nearest free place wins. Within a ring the order is across
        // Z, then up and down, then along X.
        for (int k = 1; k <= TRIES; k++) {
            BlockPos[] around = {
                    base.offset(0, 0, k * sz), base.offset(0, 0, -k * sz),
                    base.offset(0, k * sy, 0), base.offset(0, -k * sy, 0),
                    base.offset(k * sx, 0, 0), base.offset(-k * sx, 0, 0)};
            for (int i = 0; i < around.length; i++) {
                BlockPos off = around[i];
                // Indices 4 and 5 are the moves along X, which a lane hull skips. && binds tighter
                // than ||.
                if (off.getY() < lo || off.getY() > hi || lane && i >= 4) continue;
                if (free(ship, level, off, clearable)) return off;
            }
        }
        return null;
    }

    /** Every hull block, moved by {@code off}, lands inside the level on something clearable. */
    private static boolean free(Ship ship, ServerLevel level, BlockPos off, Predicate<BlockState> clearable) {
        for (BlockPos p : ship.blocks()) {
            BlockPos q = p.offset(off);
            // Height is checked before the state is read, so no position outside the level is
            // read.
            if (level.isOutsideBuildHeight(q) || !clearable.test(level.getBlockState(q))) return false;
        }
        return true;
    }

    private static void loadChunks(ServerLevel level, BlockPos min, BlockPos max) {
        // A shift right by 4 floors, so negative coordinates land in the right chunk: x = -1 is
        // chunk -1.
        for (int cx = min.getX() >> 4; cx <= max.getX() >> 4; cx++) {
            for (int cz = min.getZ() >> 4; cz <= max.getZ() >> 4; cz++) {
                level.getChunk(cx, cz);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Moving
    // ---------------------------------------------------------------------------------------

    /**
     * Moves every hull block {@code p} of {@code from} to {@code p + off} in {@code to}, with its
     * block-entity data. What stands in the way and is {@code clearable} is overwritten; anything
     * else is broken first, with its drops. The crew is not teleported (callers place it); it is
     * only spared the fall once the hull is gone from under it.
     */
    public static void move(Ship ship, ServerLevel from, ServerLevel to, BlockPos off,
                            List<ServerPlayer> crew, Predicate<BlockState> clearable) {
        // Everything is captured before anything is removed. The lists match ship.blocks() by
        // index, and placed relies on the same order.
        List<BlockState> states = new ArrayList<>();
        List<CompoundTag> data = new ArrayList<>();
        for (BlockPos p : ship.blocks()) {
            states.add(from.getBlockState(p));
            BlockEntity be = from.getBlockEntity(p);
            // null marks a block with no block entity.
            data.add(be == null ? null : be.saveWithoutMetadata(from.registryAccess()));
        }
        // The old hull goes first: its block entities are taken out before the block, so nothing
        // spills its contents.
        for (BlockPos p : ship.blocks()) {
            if (from.getBlockEntity(p) != null) from.removeBlockEntity(p);
            // FLAGS stops neighbours reacting while the hull is half gone.
            from.setBlock(p, Blocks.AIR.defaultBlockState(), FLAGS);
        }
        List<BlockPos> placed = ship.blocks().stream().map(p -> p.offset(off)).toList();
        for (int i = 0; i < placed.size(); i++) {
            BlockPos q = placed.get(i);
            // Anything not clearable is broken with drops before the hull block takes its place.
            if (!clearable.test(to.getBlockState(q))) to.destroyBlock(q, true, null);
            to.setBlock(q, states.get(i), FLAGS);
        }
        // Block entities are filled once the whole hull stands, then pushed to clients.
        for (int i = 0; i < placed.size(); i++) {
            if (data.get(i) == null) continue;
            BlockPos q = placed.get(i);
            BlockEntity be = to.getBlockEntity(q);
            // The placed state may carry no block entity, and then the saved data is dropped.
            if (be == null) continue;
            be.loadWithComponents(data.get(i), to.registryAccess());
            be.setChanged();
            // Flag 3 sends the filled data to clients. Without it, they would keep the empty block
            // entity made by setBlock.
            to.sendBlockUpdated(q, states.get(i), states.get(i), 3);
            if (be instanceof JumpTerminalBlockEntity terminal) {
                // The terminal is reported at its new position only after its data is loaded.
                ShipBeacon.moved(to, q, terminal);
            }
        }
        for (ServerPlayer p : crew) {
            // Players standing on the old hull would otherwise take the fall damage built up when
            // it vanished.
            p.fallDistance = 0;
        }
    }

    /**
     * Clears what the move left in the old hull box in the lane (fluids, loose or detached
     * blocks), so the slot is empty for the next ship. Outside the lane nothing is touched: open
     * space keeps its asteroids.
     */
    public static void checkLeftovers(ServerLevel level, BlockPos min, BlockPos max) {
        // Whether the box is in the lane is judged from min's X alone.
        if (!Cruise.inLane(level.dimension(), min.getX())) return;
        int left = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = min.getX(); x <= max.getX(); x++) {
            for (int y = min.getY(); y <= max.getY(); y++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    if (level.getBlockState(p.set(x, y, z)).isAir()) continue;
                    // p is reused by the loop, so a fixed copy is taken for the calls that keep
                    // the position.
                    BlockPos at = p.immutable();
                    // The block entity goes before the block, so containers don't spill into the
                    // cleared slot.
                    if (level.getBlockEntity(at) != null) level.removeBlockEntity(at);
                    level.setBlock(at, Blocks.AIR.defaultBlockState(), FLAGS);
                    left++;
                }
            }
        }
        if (left > 0) {
            Dratalio.LOGGER.warn("Dratalio : {} blocs laisses dans la voie de croisiere en {} .. {}, retires",
                    left, min, max);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Keeping the hull loaded
    // ---------------------------------------------------------------------------------------

    /**
     * Keeps the chunks of the hull box ({@code anchor + boundsMin .. anchor + boundsMax}) loaded
     * with a region ticket, one per slot, for {@link #HOLD_TICKS} from now. A slot that moves to
     * another box gives up the old one. A null level holds nothing.
     */
    public static void hold(ServerLevel level, BlockPos anchor, BlockPos boundsMin, BlockPos boundsMax, int slot) {
        if (level == null) return;
        // The static maps outlive a server in the same JVM. Tickets from an earlier server are
        // forgotten, not released.
        if (owner != level.getServer()) {
            HELD.clear();
            EXPIRY.clear();
            owner = level.getServer();
        }
        BlockPos lo = anchor.offset(boundsMin), hi = anchor.offset(boundsMax);
        // Dividing by 2.0 avoids integer rounding towards zero. With x from -20 to -5, the
        // midpoint -12.5 falls in block -13, which is chunk -1.
        ChunkPos center = new ChunkPos(BlockPos.containing((lo.getX() + hi.getX()) / 2.0, 0,
                (lo.getZ() + hi.getZ()) / 2.0));
        // Enough chunks around the centre to cover the whole box, plus one.
        int radius = Math.max((hi.getX() >> 4) - (lo.getX() >> 4), (hi.getZ() >> 4) - (lo.getZ() >> 4)) / 2 + 2;
        Held h = new Held(level.dimension(), center, radius);
        // One ticket per distinct Held. An unchanged hold only renews its lapse tick, and a
        // changed one releases the old ticket first, so adds and removes stay paired.
        Held old = HELD.put(slot, h);
        if (!h.equals(old)) {
            if (old != null) release(level.getServer(), old);
            level.getChunkSource().addRegionTicket(TICKET, center, radius, center);
        }
        // Every call pushes the lapse HOLD_TICKS further out.
        EXPIRY.put(slot, level.getServer().getTickCount() + HOLD_TICKS);
    }

    /** Every chunk of the box is loaded. */
    public static boolean ready(ServerLevel level, BlockPos min, BlockPos max) {
        for (int cx = min.getX() >> 4; cx <= max.getX() >> 4; cx++) {
            for (int cz = min.getZ() >> 4; cz <= max.getZ() >> 4; cz++) {
                // hasChunk only checks and loads nothing. Loading is left to the ticket.
                if (!level.hasChunk(cx, cz)) return false;
            }
        }
        return true;
    }

    private static void release(MinecraftServer server, Held h) {
        ServerLevel level = server.getLevel(h.dim());
        // The level may be gone, and then there is nothing to remove.
        if (level != null) {
            level.getChunkSource().removeRegionTicket(TICKET, h.center(), h.radius(), h.center());
        }
    }

    /** Lapsed holds give their chunks back. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Checked every 20 ticks, like the preload tickets.
        if (EXPIRY.isEmpty() || server != owner || server.getTickCount() % 20 != 0) return;
        int now = server.getTickCount();
        Iterator<Map.Entry<Integer, Integer>> it = EXPIRY.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> e = it.next();
            if (e.getValue() > now) continue;
            // The slot leaves both maps at once. Removal goes through the iterator so the loop can
            // go on.
            Held h = HELD.remove(e.getKey());
            if (h != null) release(server, h);
            it.remove();
        }
    }
}
