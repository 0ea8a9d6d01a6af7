package dev.dratalio.worldgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

public class PoolFeature extends Feature<PoolFeature.Config> {
    public PoolFeature(Codec<Config> codec) {
        super(codec);
    }

    /**
     * The codec limits radius to 2-7 and depth to 1-5. cave switches the ground probe from the
     * surface heightmap to caveFloor.
     */
    public record Config(BlockState fluid, BlockStateProvider rim, IntProvider radius, IntProvider depth, boolean cave)
            implements FeatureConfiguration {
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockState.CODEC.fieldOf("fluid").forGetter(Config::fluid),
                BlockStateProvider.CODEC.fieldOf("rim").forGetter(Config::rim),
                IntProvider.codec(2, 7).fieldOf("radius").forGetter(Config::radius),
                IntProvider.codec(1, 5).fieldOf("depth").forGetter(Config::depth),
                Codec.BOOL.optionalFieldOf("cave", false).forGetter(Config::cave)
        ).apply(i, Config::new));
    }

    /**
     * Air, any fluid and replaceable blocks count as space that rim blocks may fill.
     */
    private static boolean open(BlockState state) {
        return state.isAir() || !state.getFluidState().isEmpty() || state.canBeReplaced();
    }

    @Override
    public boolean place(FeaturePlaceContext<Config> ctx) {
        var level = ctx.level();
        var random = ctx.random();
        Config cfg = ctx.config();
        BlockPos origin = ctx.origin();

        int radius = cfg.radius().sample(random);
        int depth = cfg.depth().sample(random);
        // Squashed ellipse, with a rim ring one and a half blocks wider around it.
        float rx = radius + random.nextFloat() * 0.5F;
        // For example, radius 4 with rx 4.25 and stretch 1.0 gives rim radii 5.75 and 5.5, so both
        // extents are 6 and the grid is 13x13.
        float stretch = 0.7F + random.nextFloat() * 0.6F;
        float rz = radius * stretch;
        float rimX = rx + 1.5F;
        float rimZ = rz + 1.5F;
        int extentX = Mth.ceil(rimX);
        int extentZ = Mth.ceil(rimZ);

        // Ground height of every column in the footprint. The water surface sits at the lowest
        // ground under the pool itself.
        int width = 2 * extentX + 1;
        int[] ground = new int[width * (2 * extentZ + 1)];
        int floorY = Integer.MAX_VALUE;
        int highestY = Integer.MIN_VALUE;
        for (int dx = -extentX; dx <= extentX; dx++) {
            for (int dz = -extentZ; dz <= extentZ; dz++) {
                // Cave pools use the floor near the origin's height instead of the surface.
                int top = cfg.cave()
                        ? caveFloor(level, origin.getX() + dx, origin.getY(), origin.getZ() + dz)
                        : level.getHeight(Heightmap.Types.WORLD_SURFACE_WG,
                        origin.getX() + dx, origin.getZ() + dz) - 1;
                // Row-major by dz, with width columns per row.
                ground[(dz + extentZ) * width + dx + extentX] = top;
                // Levelling is judged on the pool itself, not the rim around it.
                if ((dx * dx) / (rx * rx) + (dz * dz) / (rz * rz) <= 1.0F) {
                    floorY = Math.min(floorY, top);
                    highestY = Math.max(highestY, top);
                }
            }
        }
        // Ground under the pool that varies too much gets no pool.
        if (highestY - floorY > 3) {
            return false;
        }

        // floorY - depth - 1 is the lowest level the rim fill reaches.
        if (floorY - depth - 1 <= level.getMinBuildHeight() + 2) {
            return false;
        }

        var pos = new BlockPos.MutableBlockPos();
        // Never dig a pool into fluid already standing there.
        if (!level.getBlockState(pos.set(origin.getX(), floorY, origin.getZ())).getFluidState().isEmpty()) {
            return false;
        }

        for (int dx = -extentX; dx <= extentX; dx++) {
            for (int dz = -extentZ; dz <= extentZ; dz++) {
                int x = origin.getX() + dx;
                int z = origin.getZ() + dz;
                int top = ground[(dz + extentZ) * width + dx + extentX];
                float q = (dx * dx) / (rx * rx) + (dz * dz) / (rz * rz);
                if (q <= 1.0F) {
                    // Deeper toward the centre, so the bowl reads even on a flat surface.
                    int submerge = Math.max(1, Math.round(depth * (float) Math.sqrt(1.0F - q)));
                    // floorY is the lowest ground inside the ellipse, so every column here is dug
                    // down to the water surface.
                    for (int y = top; y > floorY; y--) {
                        put(level, pos.set(x, y, z), Blocks.AIR.defaultBlockState());
                    }
                    for (int y = floorY; y > floorY - submerge; y--) {
                        put(level, pos.set(x, y, z), cfg.fluid());
                    }
                    put(level, pos.set(x, floorY - submerge, z), cfg.rim().getState(random, pos));
                    // Back the floor with one more rim block if it is open below.
                    if (open(level.getBlockState(pos.set(x, floorY - submerge - 1, z)))) {
                        put(level, pos, cfg.rim().getState(random, pos));
                    }
                } else if ((dx * dx) / (rimX * rimX) + (dz * dz) / (rimZ * rimZ) <= 1.0F) {
                    // Fill open space in the rim ring from below the pool's depth up to its surface.
                    for (int y = floorY - depth - 1; y <= floorY; y++) {
                        if (open(level.getBlockState(pos.set(x, y, z)))) {
                            put(level, pos, cfg.rim().getState(random, pos));
                        }
                    }
                    // And scatter rim blocks on the surface of low rim columns.
                    if (top >= floorY && top <= floorY + 2 && random.nextFloat() < 0.55F) {
                        put(level, pos.set(x, top, z), cfg.rim().getState(random, pos));
                    }
                }
            }
        }
        return true;
    }

    /**
     * The highest solid block with open space above it, scanning from three blocks above
     * {@code y} down to six below; far below the world when there is none.
     */
    private static int caveFloor(WorldGenLevel level, int x, int y, int z) {
        var pos = new BlockPos.MutableBlockPos(x, y + 3, z);
        // Ten checks cover y + 3 down to y - 6. The first solid block with open space above wins,
        // so the highest floor in range is taken.
        for (int i = 0; i < 10; i++) {
            if (!open(level.getBlockState(pos)) && open(level.getBlockState(pos.above()))) {
                return pos.getY();
            }
            pos.move(Direction.DOWN);
        }
        return level.getMinBuildHeight() - 64;
    }

    private static void put(WorldGenLevel level, BlockPos pos, BlockState state) {
        // Blocks in FEATURES_CANNOT_REPLACE are left as they are.
        if (!level.getBlockState(pos).is(BlockTags.FEATURES_CANNOT_REPLACE)) {
            level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        }
    }
}
