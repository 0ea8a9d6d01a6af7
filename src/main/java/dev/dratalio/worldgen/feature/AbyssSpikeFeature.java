/*
 * Places occasional tall, leaning needles of one block state on deep ocean floor. The world is
 * split into square cells `cell` blocks wide. `roll` decides from the seed and the cell
 * coordinates alone whether a cell holds a spike, and picks its base, height, radius and lean,
 * reading the floor height from the chunk generator. `place` asks `spike` for the cells around the
 * current chunk, and `draw` renders each spike whose bounding box touches the chunk, clipped to
 * that chunk's 16×16 columns, so neighbouring chunks each draw their own slice of the same spike.
 * Rolled cells are kept in a static concurrent map shared by every instance and thread.
 */
package dev.dratalio.worldgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/**
 * Occasional tall, leaning needles rising out of deep ocean, sunk 4 blocks into the floor. Spikes occupy a
 * jittered point on a coarse world-space grid, so each one is derived from the seed alone — no cross-chunk
 * neighbour scans — and a whole spike is re-derived and drawn, clipped, from each chunk that touches it,
 * giving seamless chunk joins. The generation reads only generator heights, so it works while other blocks
 * are still being placed.
 */
public class AbyssSpikeFeature extends Feature<AbyssSpikeFeature.Config> {

    /**
     * Settings decoded by the codec. `cell` is the grid size in blocks and `chance` the
     * probability that a cell holds a spike. Heights are in blocks, `min_lean` and `max_lean` are
     * degrees from vertical, and `ocean_depth` is how far below sea level the floor must lie.
     */
    public record Config(BlockState state, int cell, float chance, int minHeight, int maxHeight,
                         float maxRadius, float minLean, float maxLean, int oceanDepth) implements FeatureConfiguration {
        /**
         * Optional fields fall back to the defaults given, and the ranges reject out-of-bounds
         * values when decoding.
         */
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockState.CODEC.fieldOf("state").forGetter(Config::state),
                Codec.intRange(128, 4096).optionalFieldOf("cell", 640).forGetter(Config::cell),
                Codec.floatRange(0.0F, 1.0F).optionalFieldOf("chance", 0.7F).forGetter(Config::chance),
                Codec.intRange(8, 320).fieldOf("min_height").forGetter(Config::minHeight),
                Codec.intRange(8, 320).fieldOf("max_height").forGetter(Config::maxHeight),
                Codec.floatRange(1.0F, 24.0F).fieldOf("max_radius").forGetter(Config::maxRadius),
                Codec.floatRange(5.0F, 45.0F).optionalFieldOf("min_lean", 18.0F).forGetter(Config::minLean),
                Codec.floatRange(5.0F, 45.0F).optionalFieldOf("max_lean", 38.0F).forGetter(Config::maxLean),
                Codec.intRange(1, 64).optionalFieldOf("ocean_depth", 6).forGetter(Config::oceanDepth)
        ).apply(i, Config::new));
    }

    /** Blocks sunk below the floor so the base is solid. */
    private static final int SINK = 4;
    /** How far down to extend a column when the floor sloped under the ring. */
    private static final int FOOTING = 32;

    /**
     * A rolled spike. (x, z) is the base column and `floor` the world y of its base. `height`
     * counts levels above the floor, (dx, dz) is a unit lean direction, and `lean` is the
     * horizontal shift per level.
     */
    private record Spike(int x, int z, int floor, int height, float radius, float dx, float dz, float lean) {
        /**
         * Each bound spans the base and tip columns, with the tip shifted by direction × lean ×
         * height. It is widened by the rounded-up radius plus two, which covers the 0.45 added to
         * the radius when drawing. For example, x 100, dx 1, lean 0.5, height 60 and radius 5.2
         * give minX 100 − 6 − 2 = 92.
         */
        int minX() { return Math.min(x, x + Math.round(dx * lean * height)) - Mth.ceil(radius) - 2; }
        int maxX() { return Math.max(x, x + Math.round(dx * lean * height)) + Mth.ceil(radius) + 2; }
        int minZ() { return Math.min(z, z + Math.round(dz * lean * height)) - Mth.ceil(radius) - 2; }
        int maxZ() { return Math.max(z, z + Math.round(dz * lean * height)) + Mth.ceil(radius) + 2; }
    }

    /**
     * Keys are seed, cell size, cell coordinates and config hash. Optional.empty records cells
     * with no spike, because computeIfAbsent stores nothing when its function returns null, and
     * those cells would otherwise be re-rolled on every call.
     */
    private static final ConcurrentHashMap<String, Optional<Spike>> SPIKES = new ConcurrentHashMap<>();

    public AbyssSpikeFeature(Codec<Config> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<Config> context) {
        WorldGenLevel level = context.level();
        Config c = context.config();
        ChunkPos chunk = new ChunkPos(context.origin());
        int x0 = chunk.getMinBlockX();
        int z0 = chunk.getMinBlockZ();
        int x1 = x0 + 15;
        int z1 = z0 + 15;
        // The random state and the generator are only used by `roll` to ask for the generated
        // floor height.
        var state = level.getLevel().getChunkSource().randomState();
        ChunkGenerator generator = level.getLevel().getChunkSource().getGenerator();
        long seed = level.getSeed();

        // floorDiv keeps negative coordinates in the right cell: x0 −16 with cell 640 gives −1,
        // not 0.
        int cx = Math.floorDiv(x0, c.cell());
        int cz = Math.floorDiv(z0, c.cell());
        boolean any = false;
        // Scan the chunk's own cell and its eight neighbours, because a base lies in its own cell
        // while its radius and lean can carry it across cell edges.
        for (int i = cx - 1; i <= cx + 1; i++) {
            for (int j = cz - 1; j <= cz + 1; j++) {
                Spike s = spike(seed, i, j, c, generator, level, state);
                // Skip empty cells and spikes whose bounding box misses this chunk's columns.
                if (s == null || s.maxX() < x0 || s.minX() > x1 || s.maxZ() < z0 || s.minZ() > z1) {
                    continue;
                }
                draw(level, s, c.state(), x0, z0, x1, z1);
                any = true;
            }
        }
        // True only when at least one spike overlapped this chunk.
        return any;
    }

    private static Spike spike(long seed, int i, int j, Config c, ChunkGenerator generator,
                               WorldGenLevel level, RandomState state) {
        // The config hash keeps differently configured uses of this feature from sharing cached
        // spikes.
        String key = seed + "|" + c.cell() + "|" + i + "|" + j + "|" + c.hashCode();
        return SPIKES.computeIfAbsent(key, k -> Optional.ofNullable(roll(seed, i, j, c, generator, level, state))).orElse(null);
    }

    private static Spike roll(long seed, int i, int j, Config c, ChunkGenerator generator,
                              WorldGenLevel level, RandomState state) {
        // The seed depends only on the world seed and the cell coordinates, so every chunk rolls
        // the same spike for a cell. Because + binds tighter than ^, the two cell terms are summed
        // before being XORed. Reordering the draws below changes every spike.
        var r = RandomSource.create(seed ^ (i * 341873128712L) + (j * 132897987541L) ^ 0x5DEECE66DL);
        if (r.nextFloat() >= c.chance()) {
            return null;
        }
        // Keeps the base cell/8 away from the cell edges. With cell 640, the base falls in [80,
        // 560) within its cell.
        int margin = c.cell() / 8;
        int x = i * c.cell() + margin + r.nextInt(c.cell() - 2 * margin);
        int z = j * c.cell() + margin + r.nextInt(c.cell() - 2 * margin);
        // The floor comes from the generator's heightmap estimate, so it does not depend on blocks
        // already placed.
        int floor = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, state);
        // With sea level 63 and ocean_depth 6, the floor must be at y 57 or lower.
        if (floor > level.getSeaLevel() - c.oceanDepth()) {
            return null; // needles live in the open water, not at the rim
        }
        float pick = r.nextFloat();
        // Squaring skews toward short spikes. With pick 0.5, min 40 and max 200, h = 40 + 40 = 80.
        int h = c.minHeight() + Math.round(pick * pick * (c.maxHeight() - c.minHeight())); // few tall, many short
        // Leaves at least three levels under the build ceiling. A spike clipped to under half the
        // minimum height is dropped.
        h = Math.min(h, level.getMaxBuildHeight() - 3 - floor);
        if (h < c.minHeight() / 2) {
            return null; // clipped by the ceiling
        }
        // Radius grows with height up to max_radius, then is scaled by 0.85–1.15. For h 100 that
        // is min(max, 9) before scaling.
        float radius = Math.min(c.maxRadius(), 3.0F + h * 0.06F) * (0.85F + r.nextFloat() * 0.3F);
        double angle = r.nextDouble() * Math.PI * 2.0;
        // tan turns the angle into a shift per level. 18° gives about 0.32 and 38° about 0.78.
        float lean = (float) Math.tan(Math.toRadians(c.minLean() + r.nextFloat() * (c.maxLean() - c.minLean())));
        // Capping lean at 0.9 keeps the axis moving less than one block per level on each
        // horizontal axis.
        return new Spike(x, z, floor, h, radius, (float) Math.cos(angle), (float) Math.sin(angle), Math.min(lean, 0.9F));
    }

    private static void draw(WorldGenLevel level, Spike s, BlockState block, int x0, int z0, int x1, int z1) {
        var pos = new BlockPos.MutableBlockPos();
        int prevX = Integer.MIN_VALUE;
        int prevZ = Integer.MIN_VALUE;
        // Starts SINK levels below the floor so the base is buried.
        for (int y = -SINK; y <= s.height(); y++) {
            // max(0, y) gives the sunk levels t 0, so they keep the full base radius and do not
            // lean.
            float t = (float) Math.max(0, y) / s.height();
            // The radius tapers as (1 − t)^1.25 plus 0.45. For radius 8 at mid-height it is 8 ×
            // 0.42 + 0.45 ≈ 3.8. The top level gets 0, which leaves only the centre block.
            float r = y >= s.height() ? 0.0F : s.radius() * (float) Math.pow(1.0F - t, 1.25) + 0.45F;
            float off = s.lean() * Math.max(0, y);
            float cx = s.x() + 0.5F + s.dx() * off;
            float cz = s.z() + 0.5F + s.dz() * off;
            int ix = Mth.floor(cx);
            int iz = Mth.floor(cz);
            if (prevX != Integer.MIN_VALUE) {
                // ≤1 per level keeps the whole column connected even at 45° of lean
                ix = Mth.clamp(ix, prevX - 1, prevX + 1);
                iz = Mth.clamp(iz, prevZ - 1, prevZ + 1);
            }
            // World y of this level, measured from the generated floor.
            int wy = s.floor() + y;
            int ir = Mth.ceil(r);
            // Skip the level when its square around the axis misses the chunk.
            if (ix + ir >= x0 && ix - ir <= x1 && iz + ir >= z0 && iz - ir <= z1) {
                for (int x = Math.max(x0, ix - ir); x <= Math.min(x1, ix + ir); x++) {
                    for (int z = Math.max(z0, iz - ir); z <= Math.min(z1, iz + ir); z++) {
                        float ddx = x + 0.5F - cx;
                        float ddz = z + 0.5F - cz;
                        // The axis block is always placed, so the tip and very thin levels still
                        // form a column.
                        if (ddx * ddx + ddz * ddz > r * r && !(x == ix && z == iz)) {
                            continue;
                        }
                        place(level, pos.set(x, wy, z), block);
                        // Only the lowest level extends down, so a base over a slope rests on
                        // ground.
                        if (y == -SINK) {
                            footing(level, pos.set(x, wy, z), block);
                        }
                    }
                }
            }
            if (prevX != Integer.MIN_VALUE && (ix != prevX || iz != prevZ)) {
                // Fill the 1-wide slot a step crossed so diagonal steps stay connected.
                if (inside(prevX, prevZ, x0, z0, x1, z1)) {
                    // The old column and the corner (ix, prevZ) at the new level link the two
                    // columns through shared faces.
                    place(level, pos.set(prevX, wy, prevZ), block);
                }
                if (inside(ix, prevZ, x0, z0, x1, z1)) {
                    place(level, pos.set(ix, wy, prevZ), block);
                }
            }
            prevX = ix;
            prevZ = iz;
        }
    }

    /** Extend the column down to solid ground so a spike over a sloped floor never hangs in the air. */
    private static void footing(WorldGenLevel level, BlockPos.MutableBlockPos pos, BlockState block) {
        // Fills downward at most FOOTING blocks. It stops at the first block that is not air and
        // holds no fluid, so water and waterlogged blocks are filled over.
        for (int k = 1; k <= FOOTING; k++) {
            // This moves the caller's mutable position. `draw` calls `set` on it again before each
            // use.
            pos.move(0, -1, 0);
            BlockState old = level.getBlockState(pos);
            if (!old.isAir() && old.getFluidState().isEmpty()) {
                return;
            }
            place(level, pos, block);
        }
    }

    private static boolean inside(int x, int z, int x0, int z0, int x1, int z1) {
        return x >= x0 && x <= x1 && z >= z0 && z <= z1;
    }

    private static void place(WorldGenLevel level, BlockPos pos, BlockState state) {
        // Writes outside the build height are dropped, including y equal to the minimum build
        // height.
        if (pos.getY() <= level.getMinBuildHeight() || pos.getY() >= level.getMaxBuildHeight()) {
            return;
        }
        if (level.getBlockState(pos).is(BlockTags.FEATURES_CANNOT_REPLACE)) {
            return;
        }
        // UPDATE_CLIENTS sends the change without neighbour updates.
        level.setBlock(pos, state, Block.UPDATE_CLIENTS);
    }

}
