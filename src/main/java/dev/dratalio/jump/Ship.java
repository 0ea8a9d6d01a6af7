package dev.dratalio.jump;

import dev.dratalio.Config;
import dev.dratalio.Dratalio;
import dev.dratalio.block.AsteroidMaterialBlock;
import dev.dratalio.block.JumpTerminalBlockEntity;
import dev.dratalio.space.Planets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Detects the ship a terminal controls — the connected breakable block volume around it.
 *  Natural asteroid (`#dratalio:asteroid` with `natural=true`) doesn't count; only
 *  non-natural material travels. */
public final class Ship {
    /** Asteroid rock family. Blocks in it still marked `natural=true` are not part of a ship. */
    public static final TagKey<Block> ASTEROID = TagKey.create(Registries.BLOCK, Dratalio.id("asteroid"));

    /** Extra blocks that `terrain` treats as ground. */
    public static final TagKey<Block> TERRAIN = TagKey.create(Registries.BLOCK, Dratalio.id("terrain"));

    public enum Status { OK, TOO_MANY, TOO_LARGE }

    private final List<BlockPos> blocks;
    private final Set<BlockPos> set;
    private final BlockPos min;
    private final BlockPos max;
    private final Status status;
    private final Limits limits;
    private final List<BlockPos> detached;

    /** The active size caps, resolved for the hull that was scanned. */
    public record Limits(int blocks, int length, int width, int height, boolean shuttle) {
        /** Does this footprint exceed the caps? `height` caps Y; `length` and `width` cap the two
         *  horizontal axes in either order, so the larger horizontal span has to fit the long side. */
        public boolean tooLarge(int w, int h, int l) {
            // Example: with length 10 and width 5, a 4-wide, 9-long footprint fits and a 6-wide,
            // 6-long one fails, because the shorter side has to fit within the width cap.
            return Math.max(w, l) > length || Math.min(w, l) > width || h > height;
        }
    }

    /** The hull caps for `start`. A shuttle gets a fixed small template (plus its extra size);
     *  any other hull gets the configured size, with the block cap scaled by the extra footprint. */
    public static Limits limits(ServerLevel level, BlockPos start) {
        // The configured block cap also bounds a shuttle, so a large extra size can never push a
        // shuttle past the normal block cap.
        int maxBlocks = Config.SHIP_MAX_BLOCKS.get();
        if (Shuttle.is(level.getBlockState(start))) {
            int extra = Config.SHUTTLE_EXTRA_SIZE.get();
            int length = Shuttle.LENGTH + extra;
            int width = Shuttle.WIDTH + extra;
            // A shuttle is always 5 high. Its block cap is the full box volume, for example extra
            // 2 gives 12 by 7 by 5, which is 420 blocks.
            return new Limits(Math.min(maxBlocks, length * width * Shuttle.HEIGHT), length, width, Shuttle.HEIGHT, true);
        }
        int size = Config.SHIP_MAX_SIZE.get();
        int width = size + Config.SHIP_EXTRA_SIZE.get();
        // The block cap grows with the extra footprint area. For example, size 32, extra 8 and
        // 4096 blocks gives 4096 * 40 * 40 / (32 * 32) = 6400. The math is done in long and
        // clamped so large config values can't overflow int.
        int volume = (int) Math.min((long) Integer.MAX_VALUE, (long) maxBlocks * width * width
                / ((long) size * size));
        // The horizontal caps are square, so length and width are both the widened size, while
        // height keeps the plain size.
        return new Limits(volume, width, width, size, false);
    }

    public Limits limits() { return limits; }

    /** Why this ship can't fly, phrased by the cap it broke. */
    public Component tooBig(boolean flight) {
        MutableComponent out;
        if (limits.shuttle()) {
            out = Component.translatable("message.dratalio.shuttle.too_large",
                    limits.length(), limits.width(), limits.height());
        } else if (flight) {
            out = Component.translatable("message.dratalio.flight.too_big");
        } else if (status == Status.TOO_MANY) {
            out = Component.translatable("message.dratalio.terminal.ship_too_many", limits.blocks());
        } else {
            out = Component.translatable("message.dratalio.terminal.ship_too_large", limits.length());
        }
        return out.withStyle(ChatFormatting.RED);
    }

    private Ship(List<BlockPos> blocks, Set<BlockPos> set, BlockPos min, BlockPos max, Status status,
                 Limits limits, List<BlockPos> detached) {
        this.blocks = blocks;
        this.set = set;
        this.min = min;
        this.max = max;
        this.status = status;
        this.limits = limits;
        this.detached = detached;
    }

    public List<BlockPos> blocks() { return blocks; }

    public int size() { return blocks.size(); }

    public boolean contains(BlockPos pos) { return set.contains(pos); }

    public BlockPos min() { return min; }

    public BlockPos max() { return max; }

    /** Plan blocks NOT reachable from the start — a hull fragment with no face touching the
     *  connected volume. Only a plan scan (`fromPlan`) can find these. Empty for a live scan. */
    public List<BlockPos> detached() { return detached; }

    public Status status() { return status; }

    public boolean ok() { return status == Status.OK; }

    /** Tight bounding box over the ship blocks. */
    public AABB bounds() {
        // The max corner is inclusive, so 1 is added on each axis to cover that block's full cube.
        return new AABB(min.getX(), min.getY(), min.getZ(),
                max.getX() + 1, max.getY() + 1, max.getZ() + 1);
    }

    /** Natural asteroid rock — an ASTEROID block with no `natural` property, or with it set to true. */
    public static boolean natural(BlockState st) {
        // A state without the property counts as natural, so only an explicit natural=false lets
        // asteroid rock join a hull.
        return st.is(ASTEROID) && (!st.hasProperty(AsteroidMaterialBlock.NATURAL) || st.getValue(AsteroidMaterialBlock.NATURAL));
    }

    public static boolean shipBlock(ServerLevel level, BlockPos pos, BlockState st) {
        // A negative destroy speed marks an unbreakable block, so such blocks never become part of
        // a ship.
        return !st.isAir() && !natural(st) && st.getDestroySpeed(level, pos) >= 0f;
    }

    /** A plan entry worth keeping: any breakable non-air block. Unlike `shipBlock` it also keeps
     *  natural ASTEROID blocks. */
    public static boolean planBlock(ServerLevel level, BlockPos pos, BlockState st) {
        return !st.isAir() && st.getDestroySpeed(level, pos) >= 0f;
    }

    /** The ship to fly: from the terminal's saved plan if it has one, otherwise a live scan of
     *  loaded blocks. */
    public static Ship scan(ServerLevel level, BlockPos start) {
        if (level.getBlockEntity(start) instanceof JumpTerminalBlockEntity term && term.hasPlan()) {
            // The plan path is given an immutable start because that start is stored in the block
            // list and compared against plan entries.
            return fromPlan(level, start.immutable(), term.planBlocks());
        }
        return detect(level, start, false, false);
    }

    /** A live scan that ignores any plan; off-space it leaves terrain out. */
    public static Ship auto(ServerLevel level, BlockPos start) {
        return detect(level, start, false, onPlanet(level));
    }

    /** Outside a space dimension. */
    private static boolean onPlanet(ServerLevel level) {
        return Planets.systemBySpace(level.dimension()) == null;
    }

    /** Like `scan`, but loads any unloaded chunks the plan or the live scan touches. */
    public static Ship scanFull(ServerLevel level, BlockPos start) {
        if (level.getBlockEntity(start) instanceof JumpTerminalBlockEntity term && term.hasPlan()) {
            List<BlockPos> plan = term.planBlocks();
            // The set holds chunk keys, so each unloaded chunk is loaded only once, even when many
            // plan blocks fall inside it.
            java.util.Set<Long> chunks = new java.util.HashSet<>();
            for (BlockPos p : plan) {
                if (!level.isOutsideBuildHeight(p) && !level.isLoaded(p)
                        && chunks.add(ChunkPos.asLong(p.getX() >> 4, p.getZ() >> 4))) {
                    level.getChunk(p.getX() >> 4, p.getZ() >> 4);
                }
            }
            return fromPlan(level, start.immutable(), plan);
        }
        return detect(level, start, true, false);
    }

    /** A ship from a saved plan: BFS through the recorded blocks still present that the terminal
     *  can reach. Present plan blocks that aren't reached are reported as detached. */
    private static Ship fromPlan(ServerLevel level, BlockPos start, List<BlockPos> plan) {
        // The start is always in the result, even when it isn't a plan block. It is also kept out
        // of the present set so the search can't add it twice.
        Limits limits = limits(level, start);
        List<BlockPos> out = new ArrayList<>();
        out.add(start);
        int x0 = start.getX(), y0 = start.getY(), z0 = start.getZ();
        int x1 = x0, y1 = y0, z1 = z0;
        java.util.Set<BlockPos> present = new java.util.HashSet<>();
        for (BlockPos p : plan) {
            if (!p.equals(start) && !level.isOutsideBuildHeight(p) && level.isLoaded(p)
                    && planBlock(level, p, level.getBlockState(p))) {
                present.add(p.immutable());
            }
        }
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        while (!queue.isEmpty()) {
            BlockPos at = queue.poll();
            for (Direction d : Direction.values()) {
                BlockPos n = at.relative(d);
                // Removing a block from the set both marks it visited and consumes it, so whatever
                // remains afterwards is exactly the detached set.
                if (!present.remove(n)) continue;
                out.add(n);
                queue.add(n);
                x0 = Math.min(x0, n.getX());
                y0 = Math.min(y0, n.getY());
                z0 = Math.min(z0, n.getZ());
                x1 = Math.max(x1, n.getX());
                y1 = Math.max(y1, n.getY());
                z1 = Math.max(z1, n.getZ());
            }
        }
        // Unlike a live scan, the plan search runs to the end before caps are checked, so the
        // returned ship can be larger than the limits.
        Status status = out.size() > limits.blocks()
                ? Status.TOO_MANY
                : limits.tooLarge(x1 - x0 + 1, y1 - y0 + 1, z1 - z0 + 1)
                ? Status.TOO_LARGE
                : Status.OK;
        return new Ship(out, new HashSet<>(out), new BlockPos(x0, y0, z0),
                new BlockPos(x1, y1, z1), status, limits, List.copyOf(present));
    }

    /** Ground rather than hull: natural rock, the `TERRAIN` tag, fluids, replaceable blocks,
     *  dirt, sand, stone/deepslate/nether base stone and leaves. */
    public static boolean terrain(BlockState st) {
        // canBeReplaced covers air-like filler such as grass and snow layers, which are left out
        // of a hull that sits on the ground.
        return natural(st) || st.is(TERRAIN) || !st.getFluidState().isEmpty()
                || st.canBeReplaced() || st.is(BlockTags.DIRT) || st.is(BlockTags.SAND)
                || st.is(BlockTags.STONE_ORE_REPLACEABLES)
                || st.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES)
                || st.is(BlockTags.BASE_STONE_NETHER) || st.is(BlockTags.LEAVES);
    }

    /** The ship built around the terminal: a live scan that leaves terrain out. */
    public static Ship detectBuilt(ServerLevel level, BlockPos start) {
        return detect(level, start, false, true);
    }

    private static Ship detect(ServerLevel level, BlockPos start, boolean loadChunks,
                               boolean noTerrain) {
        Limits limits = limits(level, start);
        List<BlockPos> out = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        BlockPos source = start.immutable();
        queue.add(source);
        // The start block is added to the ship without the shipBlock test, so a scan always
        // returns at least the terminal.
        seen.add(source);
        int x0 = source.getX(), y0 = source.getY(), z0 = source.getZ();
        int x1 = x0, y1 = y0, z1 = z0;
        Status status = Status.OK;
        while (!queue.isEmpty()) {
            BlockPos at = queue.poll();
            out.add(at);
            x0 = Math.min(x0, at.getX());
            y0 = Math.min(y0, at.getY());
            z0 = Math.min(z0, at.getZ());
            x1 = Math.max(x1, at.getX());
            y1 = Math.max(y1, at.getY());
            z1 = Math.max(z1, at.getZ());
            // The size is checked after adding, so a ship with TOO_MANY holds exactly blocks + 1
            // positions and keeps the bounds of that partial scan.
            if (out.size() > limits.blocks()) {
                // Stop early once the block cap is exceeded.
                status = Status.TOO_MANY;
                break;
            }
            if (limits.tooLarge(x1 - x0 + 1, y1 - y0 + 1, z1 - z0 + 1)) {
                // Span already exceeds the caps — see Limits.tooLarge.
                status = Status.TOO_LARGE;
                break;
            }
            for (Direction d : Direction.values()) {
                BlockPos next = at.relative(d);
                // Positions are marked seen only once accepted, so a rejected neighbour can be
                // read again from another side. That costs repeat reads but changes no result.
                if (seen.contains(next) || level.isOutsideBuildHeight(next)) continue;
                if (!level.isLoaded(next)) {
                    // Walk into unloaded chunks only on a full scan (loadChunks=true).
                    if (!loadChunks) continue;
                    // Block coordinates shifted right by 4 give chunk coordinates. This call loads
                    // or generates the chunk synchronously.
                    level.getChunk(next.getX() >> 4, next.getZ() >> 4);
                }
                BlockState state = level.getBlockState(next);
                if (shipBlock(level, next, state) && !(noTerrain && terrain(state))) {
                    seen.add(next);
                    queue.add(next);
                }
            }
        }
        return new Ship(out, new HashSet<>(out), new BlockPos(x0, y0, z0),
                new BlockPos(x1, y1, z1), status, limits, List.of());
    }
}
