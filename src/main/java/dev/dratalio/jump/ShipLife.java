package dev.dratalio.jump;

import dev.dratalio.DratalioSounds;
import dev.dratalio.block.JumpTerminalBlockEntity;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.space.StationFilters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Tracks the sealed interior of every jump terminal's ship: the ship's bounding box is flooded from
 * its outer layer, and whatever open cells the flood cannot reach are the breathable interior. Only
 * {@link Hull#sealed()} ships count as aboard.
 */
@EventBusSubscriber(modid = "dratalio")
public final class ShipLife {

    /** How many recomputes any one tick may spend. */
    private static final int MAX_RECOMPUTE_PER_TICK = 2;

    private ShipLife() {}

    /** One terminal's hull: where its ship sits, which of it holds air. {@link #cells} is box-local
     *  `(x*ny + y)*nz + z`. */
    private static final class Hull {
        final BlockPos terminal;
        int ox, oy, oz, nx, ny, nz;
        byte[] cells;
        /** Cell indices of the sealing cells facing the interior. */
        int[] shell = new int[0];
        int volume;
        boolean dirty = true, computed;
        long due, nextCheck;

        Hull(BlockPos terminal) { this.terminal = terminal; }

        boolean sealed() { return volume > 0; }

        boolean inBox(int x, int y, int z) {
            return cells != null && x >= ox && y >= oy && z >= oz
                && x < ox + nx && y < oy + ny && z < oz + nz;
        }

        boolean inside(int x, int y, int z) {
            return inBox(x, y, z) && cells[((x - ox) * ny + (y - oy)) * nz + (z - oz)] == INSIDE;
        }

        AABB box() { return new AABB(ox, oy, oz, ox + nx, oy + ny, oz + nz); }
    }

    private static final byte OPEN = 0, SEAL = 1, OUTSIDE = 2, INSIDE = 3;

    /** How often a sealed ship's shell is rechecked, and how often an unsealed ship looks for
     *  players nearby. */
    private static final int SHELL_CHECK_TICKS = 20, OPEN_RETRY_TICKS = 40;

    /** Tracked terminals per dimension. An entry is dropped once its terminal block is gone. */
    private static final Map<ResourceKey<Level>, Map<BlockPos, Hull>> HULLS = new HashMap<>();

    /** The aboard state last sent to each player; and each player's hull, cached for the current
     *  tick. */
    private static final Map<UUID, Boolean> ABOARD = new HashMap<>();
    private static final Map<UUID, Hull> CACHE = new HashMap<>();
    private static long cacheTick = Long.MIN_VALUE;

    public static void track(ServerLevel level, BlockPos terminal) {
        Hull h = HULLS.computeIfAbsent(level.dimension(), d -> new HashMap<>())
            .computeIfAbsent(terminal.immutable(), Hull::new);
        h.dirty = true;
        // Math.min keeps an earlier due time. A fresh hull has due 0 and is therefore due at once.
        h.due = Math.min(h.due, level.getGameTime() + 1);
    }

    /** Tracks the terminal and recomputes its hull at once. */
    public static void refresh(ServerLevel level, BlockPos terminal) {
        track(level, terminal);
        // terminal.immutable() matches the key stored by track. A mutable position would still
        // find the entry by equality.
        recompute(level, HULLS.get(level.dimension()).get(terminal.immutable()));
    }

    /** Every terminal this level tracks. */
    public static Set<BlockPos> terminals(Level level) {
        Map<BlockPos, Hull> m = HULLS.get(level.dimension());
        return m == null ? Set.of() : Set.copyOf(m.keySet());
    }

    /** Forgets a terminal. */
    public static void untrack(Level level, BlockPos terminal) {
        Map<BlockPos, Hull> m = HULLS.get(level.dimension());
        if (m != null) m.remove(terminal);
    }

    /** Something changed at {@code pos}: mark nearby hulls dirty, due after {@code delay} ticks
     *  unless they were already dirty. */
    private static void touch(ServerLevel level, BlockPos pos, int delay) {
        Map<BlockPos, Hull> m = HULLS.get(level.dimension());
        if (m == null) return;
        long now = level.getGameTime();
        for (Hull h : m.values()) {
            // A hull never computed has no box yet, so any change within 80 blocks Manhattan of
            // its terminal counts as near. Otherwise the test is the box grown by one, so a change
            // just outside the outer layer still counts.
            boolean near = h.cells == null
                ? h.terminal.distManhattan(pos) < 80
                : pos.getX() >= h.ox - 1 && pos.getY() >= h.oy - 1 && pos.getZ() >= h.oz - 1
                    && pos.getX() <= h.ox + h.nx && pos.getY() <= h.oy + h.ny && pos.getZ() <= h.oz + h.nz;
            if (near) {
                // An already dirty hull keeps its earlier due time, so repeated touches cannot
                // postpone a pending recompute.
                if (!h.dirty) h.due = now + delay;
                h.dirty = true;
            }
        }
    }

    /** Aboard a sealed hull OR inside a station filter room. */
    public static boolean aboard(ServerPlayer player) {
        return hullOf(player) != null || StationFilters.inside(player);
    }

    /** The sealed hull whose interior holds the player's feet or eyes — or null. One answer per
     *  player per tick. */
    private static Hull hullOf(ServerPlayer player) {
        long now = player.server.getTickCount();
        // The cache is keyed by the server tick count. Every player's answer is recomputed on the
        // first call of each tick.
        if (now != cacheTick) { CACHE.clear(); cacheTick = now; }
        // containsKey is used because a cached null means "not aboard" and must not trigger
        // another scan.
        if (CACHE.containsKey(player.getUUID())) return CACHE.get(player.getUUID());

        Hull found = null;
        Map<BlockPos, Hull> m = HULLS.get(player.level().dimension());
        if (m != null && !m.isEmpty()) {
            BlockPos feet = player.blockPosition();
            BlockPos eyes = BlockPos.containing(player.getEyePosition());
            for (Hull h : m.values()) {
                if (!h.sealed()) continue;
                if (h.inside(feet.getX(), feet.getY(), feet.getZ())
                    || h.inside(eyes.getX(), eyes.getY(), eyes.getZ())) { found = h; break; }
            }
        }
        CACHE.put(player.getUUID(), found);
        return found;
    }

    /** Distance (largest axis offset, up to {@code max}) from the player's feet or eyes to the
     *  nearest sealed interior cell, starting from the station filters' answer; 0 when aboard. */
    public static int insideDistance(ServerPlayer player, int max) {
        int station = StationFilters.insideDistance(player, max);
        if (station == 0) return 0;
        Map<BlockPos, Hull> m = HULLS.get(player.level().dimension());
        if (m == null || m.isEmpty()) return station;
        if (aboard(player)) return 0;

        BlockPos feet = player.blockPosition();
        BlockPos eyes = BlockPos.containing(player.getEyePosition());
        int best = station;
        for (Hull h : m.values()) {
            if (!h.sealed() || h.cells == null) continue;
            // This is a cheap bounding test before the cube scan. The extra row below on y allows
            // for the eyes sitting above the feet.
            if (feet.getX() < h.ox - max - 1 || feet.getY() < h.oy - max - 2
                || feet.getZ() < h.oz - max - 1 || feet.getX() > h.ox + h.nx + max
                || feet.getY() > h.oy + h.ny + max || feet.getZ() > h.oz + h.nz + max) continue;
            for (BlockPos p : new BlockPos[] {feet, eyes})
                for (int dx = -max; dx <= max; dx++)
                    for (int dy = -max; dy <= max; dy++)
                        for (int dz = -max; dz <= max; dz++) {
                            // The distance is the Chebyshev distance, the largest axis offset. The
                            // scan is a (2*max+1)^3 cube around both the feet and the eyes.
                            int r = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
                            if (r < best && h.inside(p.getX() + dx, p.getY() + dy, p.getZ() + dz))
                                best = r;
                        }
            // A distance of 0 or 1 cannot be beaten, since 0 already returned as aboard, so
            // further hulls are skipped.
            if (best <= 1) break;
        }
        return best;
    }

    /** Does any neighbour of {@code pos} lie in a sealed hull's interior? */
    public static boolean insideHull(Level level, BlockPos pos) {
        Map<BlockPos, Hull> m = HULLS.get(level.dimension());
        if (m == null) return false;
        for (Hull h : m.values()) {
            if (!h.sealed()) continue;
            for (Direction d : Direction.values()) {
                BlockPos p = pos.relative(d);
                if (h.inside(p.getX(), p.getY(), p.getZ())) return true;
            }
        }
        return false;
    }

    /** Is {@code pos} STRICTLY INSIDE a hull's box — its outer layer excluded? A dirty hull not yet
     *  computed counts for anything within 80 blocks of its terminal. */
    public static boolean inShipBox(Level level, BlockPos pos) {
        Map<BlockPos, Hull> m = HULLS.get(level.dimension());
        if (m == null) return false;
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        for (Hull h : m.values()) {
            if (h.cells == null) {
                if (h.dirty && h.terminal.distManhattan(pos) < 80) return true;
                continue;
            }
            // Strict inequalities exclude the outer layer, which was padding added around the
            // ship.
            if (x > h.ox && y > h.oy && z > h.oz
                && x < h.ox + h.nx - 1 && y < h.oy + h.ny - 1 && z < h.oz + h.nz - 1) return true;
        }
        return false;
    }

    /** The fluid blocks of the ship, after a fresh recompute: the interior cells, or with
     *  {@code wholeBox} every cell but the box's outer layer. */
    public static List<BlockPos> fluidsAboard(ServerLevel level, BlockPos terminal, boolean wholeBox) {
        refresh(level, terminal);
        Hull h = HULLS.get(level.dimension()).get(terminal.immutable());
        List<BlockPos> out = new ArrayList<>();
        // When wholeBox is false, an unsealed ship yields no cells, so its list is always empty.
        if (h == null || h.cells == null || !wholeBox && !h.sealed()) return out;
        for (int i = 0; i < h.cells.length; i++) {
            // With wholeBox, every non-layer cell holding a fluid is returned even if it is
            // outside or sealing.
            int x = h.ox + i / (h.ny * h.nz), y = h.oy + i / h.nz % h.ny, z = h.oz + i % h.nz;
            if (wholeBox
                ? x == h.ox || y == h.oy || z == h.oz || x == h.ox + h.nx - 1
                    || y == h.oy + h.ny - 1 || z == h.oz + h.nz - 1
                : h.cells[i] != INSIDE) continue;
            BlockPos p = new BlockPos(x, y, z);
            if (!level.getBlockState(p).getFluidState().isEmpty()) out.add(p);
        }
        return out;
    }

    /** Interior cells counted by the last computation of this ship. */
    public static int volume(Level level, BlockPos terminal) {
        Map<BlockPos, Hull> m = HULLS.get(level.dimension());
        Hull h = m == null ? null : m.get(terminal);
        return h == null ? 0 : h.volume;
    }

    /** Does this block hold the air? Shut doors, trapdoors and fence gates; slabs, stairs and glass
     *  panes; and anything whose collision box spans at least 0.75 on every axis. */
    public static boolean sealing(ServerLevel level, BlockPos pos, BlockState s) {
        if (s.isAir()) return false;
        if (s.is(BlockTags.DOORS) || s.is(BlockTags.TRAPDOORS) || s.is(BlockTags.FENCE_GATES))
            return !s.hasProperty(BlockStateProperties.OPEN) || !s.getValue(BlockStateProperties.OPEN);
        if (s.is(BlockTags.SLABS) || s.is(BlockTags.STAIRS) || s.is(Tags.Blocks.GLASS_PANES)) return true;
        VoxelShape shape = s.getCollisionShape(level, pos);
        if (shape.isEmpty()) return false;
        AABB b = shape.bounds();
        // The test uses the collision box's bounds, not its shape, so a block spanning 0.75 on
        // each axis with gaps still counts as sealing.
        return b.getXsize() >= 0.75 && b.getYsize() >= 0.75 && b.getZsize() >= 0.75;
    }

    // -----------------------------------------------------------------------------------------
    // The flood.

    private static void recompute(ServerLevel level, Hull h) {
        h.dirty = false;
        h.nextCheck = level.getGameTime() + SHELL_CHECK_TICKS;
        int before = h.volume;
        if (!level.isLoaded(h.terminal) || !(level.getBlockEntity(h.terminal) instanceof JumpTerminalBlockEntity term)) {
            h.cells = null; h.shell = new int[0]; h.volume = 0;
            return;
        }
        Ship ship = Ship.scan(level, h.terminal);
        JumpDrive.note(term, ship);
        if (!ship.ok() || ship.size() < 2) {
            h.cells = null; h.shell = new int[0]; h.volume = 0;
            term.setHull(0);
            return;
        }

        // The box is the ship's bounds grown by one block on every side, so its outer layer is
        // never part of the ship and the flood always has open cells to start from. Example: ship
        // min x 10 and max x 14 gives ox 9 and nx 7, covering 9..15.
        int ox = ship.min().getX() - 1, oy = ship.min().getY() - 1, oz = ship.min().getZ() - 1;
        int nx = ship.max().getX() - ox + 2, ny = ship.max().getY() - oy + 2, nz = ship.max().getZ() - oz + 2;
        int n = nx * ny * nz;
        byte[] c = new byte[n];
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int x = 0; x < nx; x++) for (int y = 0; y < ny; y++) for (int z = 0; z < nz; z++) {
            mp.set(ox + x, oy + y, oz + z);
            // Cells outside the build height or in unloaded chunks count as open. A hull that
            // reaches into either therefore leaks instead of sealing.
            boolean seal = !level.isOutsideBuildHeight(mp) && level.isLoaded(mp)
                && sealing(level, mp, level.getBlockState(mp));
            c[(x * ny + y) * nz + z] = seal ? SEAL : OPEN;
        }

        // Flood the open cells reachable from the box's outer layer.
        int[] queue = new int[n];
        int head = 0, tail = 0;
        for (int x = 0; x < nx; x++) for (int y = 0; y < ny; y++) for (int z = 0; z < nz; z++) {
            if (x == 0 || y == 0 || z == 0 || x == nx - 1 || y == ny - 1 || z == nz - 1) {
                int i = (x * ny + y) * nz + z;
                if (c[i] == OPEN) { c[i] = OUTSIDE; queue[tail++] = i; }
            }
        }
        int sx = ny * nz, sy = nz;
        while (head < tail) {
            int i = queue[head++];
            // This undoes the index (x*ny + y)*nz + z. Example: ny 4, nz 5, i 47 gives x 2, y 1, z
            // 2.
            int x = i / sx, y = i / sy % ny, z = i % nz;
            if (x > 0 && c[i - sx] == OPEN) { c[i - sx] = OUTSIDE; queue[tail++] = i - sx; }
            if (x < nx - 1 && c[i + sx] == OPEN) { c[i + sx] = OUTSIDE; queue[tail++] = i + sx; }
            if (y > 0 && c[i - sy] == OPEN) { c[i - sy] = OUTSIDE; queue[tail++] = i - sy; }
            if (y < ny - 1 && c[i + sy] == OPEN) { c[i + sy] = OUTSIDE; queue[tail++] = i + sy; }
            if (z > 0 && c[i - 1] == OPEN) { c[i - 1] = OUTSIDE; queue[tail++] = i - 1; }
            if (z < nz - 1 && c[i + 1] == OPEN) { c[i + 1] = OUTSIDE; queue[tail++] = i + 1; }
        }
        int volume = 0;
        // Open cells the flood never reached are enclosed by sealing blocks. A ship with no such
        // pocket gets volume 0 and is treated as unsealed.
        for (int i = 0; i < n; i++) if (c[i] == OPEN) { c[i] = INSIDE; volume++; }

        // The shell: sealing cells that face the interior — only when there IS an interior.
        List<Integer> shell = new ArrayList<>();
        // The shell is empty for an unsealed ship, so the periodic shell check has nothing to test
        // there.
        if (volume > 0) for (int i = 0; i < n; i++) {
            if (c[i] != SEAL) continue;
            int x = i / sx, y = i / sy % ny, z = i % nz;
            if (x > 0 && c[i - sx] == INSIDE || x < nx - 1 && c[i + sx] == INSIDE
                || y > 0 && c[i - sy] == INSIDE || y < ny - 1 && c[i + sy] == INSIDE
                || z > 0 && c[i - 1] == INSIDE || z < nz - 1 && c[i + 1] == INSIDE) shell.add(i);
        }

        // Count interior cells that opened to the outside, and outside cells that became interior.
        int lost = 0, gained = 0;
        for (int x = 0; x < nx; x++) for (int y = 0; y < ny; y++) for (int z = 0; z < nz; z++) {
            byte now = c[(x * ny + y) * nz + z];
            // Cells outside the old box, and every cell when no earlier grid exists, count as
            // OUTSIDE. On a first computation every interior cell is therefore counted as gained.
            byte was = h.inBox(ox + x, oy + y, oz + z)
                ? h.cells[((ox + x - h.ox) * h.ny + (oy + y - h.oy)) * h.nz + (oz + z - h.oz)] : OUTSIDE;
            if (was == INSIDE && now == OUTSIDE) lost++; else if (was == OUTSIDE && now == INSIDE) gained++;
        }
        // Cells that left because the box MOVED off them are lost too.
        if (h.cells != null && h.volume > 0) for (int i = 0; i < h.cells.length; i++) if (h.cells[i] == INSIDE) {
            int x = h.ox + i / (h.ny * h.nz), y = h.oy + i / h.nz % h.ny, z = h.oz + i % h.nz;
            if (x < ox || y < oy || z < oz || x >= ox + nx || y >= oy + ny || z >= oz + nz) lost++;
        }

        h.ox = ox; h.oy = oy; h.oz = oz; h.nx = nx; h.ny = ny; h.nz = nz;
        h.cells = c;
        h.shell = shell.stream().mapToInt(Integer::intValue).toArray();
        h.volume = volume;
        term.setHull(volume);

        // computed is false until the first full flood finishes. The first result of a terminal
        // never plays a sound.
        if (h.computed && (lost > 0 || gained > 0)) {
            Vec3 center = h.box().getCenter();
            if (lost > 0) {
                // Decompression, louder when the whole interior is gone.
                level.playSound(null, center.x, center.y, center.z,
                    DratalioSounds.SHIP_DECOMPRESS.get(), SoundSource.BLOCKS,
                    volume == 0 ? 1.4F : 1.0F, 0.9F + level.random.nextFloat() * 0.2F);
            } else {
                level.playSound(null, center.x, center.y, center.z,
                    DratalioSounds.SHIP_PRESSURIZE.get(), SoundSource.BLOCKS, 0.7F, 1.0F);
            }
        }
        h.computed = true;
        // The breach message only fires on a sealed-to-unsealed transition of this computation. A
        // terminal that vanishes takes the early return and never triggers it.
        if (before > 0 && volume == 0) breach(level, h);
    }

    /** Does every loaded shell cell still seal? */
    private static boolean shellIntact(ServerLevel level, Hull h) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        int sx = h.ny * h.nz;
        for (int i : h.shell) {
            mp.set(h.ox + i / sx, h.oy + i / h.nz % h.ny, h.oz + i % h.nz);
            // Unloaded shell cells are skipped, not treated as leaks. A ship straddling unloaded
            // chunks stays sealed until a full recompute.
            if (level.isLoaded(mp) && !sealing(level, mp, level.getBlockState(mp))) return false;
        }
        return true;
    }

    /** Tells everyone in and around the ship that its seal is gone. */
    private static void breach(ServerLevel level, Hull h) {
        AABB box = h.box().inflate(1.0);
        level.playSound(null, h.terminal, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.0F, 1.7F);
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, box, LivingEntity::isAlive))
            p.displayClientMessage(Component.translatable("message.dratalio.ship.breach")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), true);
    }

    // -----------------------------------------------------------------------------------------
    // Events.

    /** Recomputes due dirty hulls within the tick budget, and periodically rechecks the rest. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (HULLS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        int budget = MAX_RECOMPUTE_PER_TICK;
        // Both maps are copied because recompute and the removal below change the hull map while
        // it is being iterated.
        for (var e : List.copyOf(HULLS.entrySet())) {
            ServerLevel level = server.getLevel(e.getKey());
            if (level == null) continue;
            long now = level.getGameTime();
            for (Hull h : List.copyOf(e.getValue().values())) {
                if (h.dirty) {
                    // At most MAX_RECOMPUTE_PER_TICK floods run per server tick across all
                    // dimensions. Hulls past the budget stay dirty and due, and run on a later
                    // tick.
                    if (now >= h.due && budget > 0) { budget--; recompute(level, h); }
                    continue;
                }
                if (now < h.nextCheck) continue;
                // Only clean hulls reach this point. Sealed ones are rechecked every 20 ticks,
                // unsealed ones every 40.
                h.nextCheck = now + (h.sealed() ? SHELL_CHECK_TICKS : OPEN_RETRY_TICKS);
                // The terminal block is gone: drop its hull.
                if (level.isLoaded(h.terminal) && !(level.getBlockEntity(h.terminal) instanceof JumpTerminalBlockEntity)) {
                    e.getValue().remove(h.terminal);
                    continue;
                }
                if (h.sealed()) {
                    if (!shellIntact(level, h)) { h.dirty = true; h.due = now; }
                } else if (h.cells != null && !level.getEntitiesOfClass(ServerPlayer.class, h.box().inflate(4),
                    LivingEntity::isAlive).isEmpty()) {
                    // An unsealed ship with players nearby is recomputed.
                    h.dirty = true; h.due = now;
                }
            }
        }
    }

    /** Placing a terminal or shuttle block starts tracking it; any placement marks nearby hulls
     *  dirty. */
    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (event.getPlacedBlock().is(DratalioBlocks.JUMP_TERMINAL.get()) || Shuttle.is(event.getPlacedBlock()))
            track(level, event.getPos());
        touch(level, event.getPos(), 1);
    }

    /** A broken block marks nearby hulls dirty. */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        touch(level, event.getPos(), 2);
    }

    /** A used block (a door opened or shut) marks nearby hulls dirty. */
    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        touch(level, event.getPos(), 2);
    }

    /** When a player's aboard state changes, send it to the client and announce boarding. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        boolean now = aboard(player);
        Boolean before = ABOARD.get(player.getUUID());
        // The unboxed compare is safe here because before is non-null. A packet goes out only on
        // change or on the first tick seen.
        if (before != null && before == now) return;
        ABOARD.put(player.getUUID(), now);
        PacketDistributor.sendToPlayer(player, new ShipAirPayload(now));
        // The first tick after login sends the state but shows no message.
        if (before == null) return; // joining is not arriving anywhere
        if (now) {
            // The same tick's cache answers this, so a player in both a hull and a filter room
            // gets the ship message.
            String key = hullOf(player) != null ? "message.dratalio.ship.aboard"
                                   : "message.dratalio.filter.inside";
            player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.AQUA), true);
        }
    }

    /** Forgets the player's aboard state. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        ABOARD.remove(event.getEntity().getUUID());
    }
}
