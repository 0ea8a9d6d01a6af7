/*
 * Places a configurable tree: a vertical stem that can drift sideways, topped by a canopy whose
 * form is picked by the config's shape string. Placement first checks three things: the ground
 * must be sturdy, the tree must fit under the build limit, and the stem column must be free. Then
 * the stem is written, then the canopy through ellipsoid, ball or hang. All of these write through
 * set or the same free test, so blocks that are not free are left in place rather than
 * overwritten.
 */
package dev.dratalio.worldgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * Alien tree trunks: a {@code height}-tall stem of the stem block, capped by a blob in one
 * of a few silhouettes ({@link Config#shape}). Canopy blobs are ovals; the dome and disc
 * shapes drop decor blocks from their lower rim.
 */
public class AlienTreeFeature extends Feature<AlienTreeFeature.Config> {

    public AlienTreeFeature(Codec<Config> codec) {
        super(codec);
    }

    public record Config(BlockStateProvider stem, BlockStateProvider cap, Optional<BlockStateProvider> decor,
                          IntProvider height, IntProvider capRadius, String shape) implements FeatureConfiguration {
        /** Shapes: dome (default), sphere, disc, cluster. */
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockStateProvider.CODEC.fieldOf("stem").forGetter(Config::stem),
                BlockStateProvider.CODEC.fieldOf("cap").forGetter(Config::cap),
                BlockStateProvider.CODEC.optionalFieldOf("decor").forGetter(Config::decor),
                IntProvider.codec(2, 32).fieldOf("height").forGetter(Config::height),
                IntProvider.codec(1, 7).fieldOf("cap_radius").forGetter(Config::capRadius),
                Codec.STRING.optionalFieldOf("shape", "dome").forGetter(Config::shape)).apply(i, Config::new));
    }

    /**
     * A cell is free if it is air, replaceable or tagged as leaves. This test decides every write,
     * both here and in hang.
     */
    private static boolean free(BlockState state) {
        return state.isAir() || state.canBeReplaced() || state.is(BlockTags.LEAVES);
    }

    @Override
    public boolean place(FeaturePlaceContext<Config> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        Config c = context.config();
        BlockPos origin = context.origin();
        BlockPos ground = origin.below();

        // The block under the origin must have a sturdy top face, or nothing is placed and false
        // is returned.
        if (!level.getBlockState(ground).isFaceSturdy(level, ground, net.minecraft.core.Direction.UP)) {
            return false;
        }
        int h = c.height().sample(random);
        int radius = c.capRadius().sample(random);
        // Stem height plus twice the radius is kept as headroom. For example, with a max build
        // height of 320, origin y 300, h 12 and radius 3, the sum is 318, which is at least 318,
        // so the tree is rejected.
        if (origin.getY() + h + radius * 2 >= level.getMaxBuildHeight() - 2) {
            return false;
        }
        // Only the straight column above the origin is checked. Cells the stem drifts into later
        // are filtered only by set.
        for (int y = 0; y < h; y++) {
            if (!free(level.getBlockState(origin.above(y)))) {
                return false;
            }
        }

        // Stem, with an occasional sideways wander.
        BlockPos.MutableBlockPos pos = origin.mutable();
        // These are the stem's horizontal offset from the origin, and each is held within -2..2.
        int ox = 0;
        int oz = 0;
        for (int y = 0; y < h; y++) {
            // Drift is only possible above the third block, and only on stems taller than 5. It
            // has an 18% chance per layer; a step that would leave the ±2 box is skipped.
            if (y > 2 && h > 5 && random.nextFloat() < 0.18F) {
                net.minecraft.core.Direction d = net.minecraft.core.Direction.Plane.HORIZONTAL.getRandomDirection(random);
                int nx = ox + d.getStepX();
                int nz = oz + d.getStepZ();
                if (Math.abs(nx) <= 2 && Math.abs(nz) <= 2) {
                    // Keep the stem connected at the old column before stepping aside.
                    set(level, random, c.stem(), pos.set(origin.getX() + ox, origin.getY() + y, origin.getZ() + oz));
                    ox = nx;
                    oz = nz;
                }
            }
            set(level, random, c.stem(), pos.set(origin.getX() + ox, origin.getY() + y, origin.getZ() + oz));
        }

        // The top is the cell just above the last stem block, in the column the stem ended in.
        BlockPos top = new BlockPos(origin.getX() + ox, origin.getY() + h, origin.getZ() + oz);
        switch (c.shape()) {
            case "sphere" -> {
                // The ball reaches radius blocks below its centre. Raising the centre by radius-1
                // puts its lowest layer level with the last stem block; for radius 3 the centre is
                // top+2 and the lowest layer is top-1.
                BlockPos center = top.above(radius - 1);
                ball(level, random, c, center, radius, radius, true);
            }
            case "disc" -> {
                // Flat umbrella canopy, a touch wider than it is tall, with decor hanging
                // from the rim.
                ellipsoid(level, random, c.cap(), top, radius + 0.5F, 0.9F, radius + 0.5F, 0);
                ellipsoid(level, random, c.cap(), top.above(), radius * 0.55F, 0.9F, radius * 0.55F, 0);
                hang(level, random, c, top.below(), radius);
            }
            case "cluster" -> {
                // This builds 3 to 5 small balls with centres within ±radius horizontally and
                // 0..radius upward, plus one ball on the top cell. For radius 5 each ball has r =
                // 2.
                int n = 3 + random.nextInt(3);
                int r = Math.max(1, radius / 2);
                for (int k = 0; k < n; k++) {
                    BlockPos at = top.offset(random.nextInt(radius * 2 + 1) - radius,
                            random.nextInt(radius + 1), random.nextInt(radius * 2 + 1) - radius);
                    ball(level, random, c, at, r, r, true);
                }
                ball(level, random, c, top, r, r, true);
            }
            default -> {
                // Only the upper half is filled, starting at the top layer. The vertical radius is
                // at least 1.5; for radius 4 it is 2.8, so the dome is 3 layers tall.
                ellipsoid(level, random, c.cap(), top, radius + 0.5F, Math.max(1.5F, radius * 0.7F), radius + 0.5F, 1);
                // The rim lies one layer below the canopy's lowest layer, so decor hangs directly
                // beneath it.
                hang(level, random, c, top.below(), radius);
            }
        }
        return true;
    }

    private static void set(WorldGenLevel level, RandomSource random, BlockStateProvider p, BlockPos pos) {
        if (free(level.getBlockState(pos))) {
            // Flag 2 sends the change to clients without triggering neighbour block updates.
            level.setBlock(pos, p.getState(random, pos), 2);
        }
    }

    /**
     * Fills an ellipsoid around {@code center} (1 = upper half only, any other value =
     * whole). Defined by axis radii so canopies can be flat or tall.
     */
    private static void ellipsoid(WorldGenLevel level, RandomSource random, BlockStateProvider p, BlockPos center,
                                  float rx, float ry, float rz, int half) {
        // The loops scan the enclosing box; the normalised distance test below trims it to the
        // ellipsoid.
        int ix = Mth.ceil(rx);
        int iy = Mth.ceil(ry);
        int iz = Mth.ceil(rz);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // When half is 1, dy starts at 0, so the centre layer is included in the upper half.
        for (int dy = half == 1 ? 0 : -iy; dy <= iy; dy++) {
            for (int dx = -ix; dx <= ix; dx++) {
                for (int dz = -iz; dz <= iz; dz++) {
                    if (dx * dx / (rx * rx) + dy * dy / (ry * ry) + dz * dz / (rz * rz) > 1.0F) {
                        continue;
                    }
                    set(level, random, p, pos.setWithOffset(center, dx, dy, dz));
                }
            }
        }
    }

    /** A squashed ball canopy with optional sparse decor spots at the rim. */
    private static void ball(WorldGenLevel level, RandomSource random, Config c, BlockPos center,
                             float r, float ry, boolean spots) {
        // The extra 0.5 rounds the edges outward; r = 1 gives an effective radius of 1.5, so ir =
        // 2.
        float rr = r + 0.5F;
        float rry = ry + 0.5F;
        int ir = Mth.ceil(rr);
        int iy = Mth.ceil(rry);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dy = -iy; dy <= iy; dy++) {
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    float d = (dx * dx + dz * dz) / (rr * rr) + dy * dy / (rry * rry);
                    if (d > 1.0F) {
                        continue;
                    }
                    BlockStateProvider p = c.cap();
                    // Decor can replace cap blocks only in the outer shell (d > 0.55), with an 18%
                    // chance, and only when a decor provider exists. The random number is drawn
                    // only after the other conditions pass.
                    if (spots && d > 0.55F && c.decor().isPresent() && random.nextFloat() < 0.18F) {
                        p = c.decor().get();
                    }
                    set(level, random, p, pos.setWithOffset(center, dx, dy, dz));
                }
            }
        }
    }

    /** Drops 1-2 decor blocks from the canopy rim, vine-style. */
    private static void hang(WorldGenLevel level, RandomSource random, Config c, BlockPos under, int radius) {
        // Without a decor provider nothing hangs.
        if (c.decor().isEmpty()) {
            return;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Only a ring between 0.45 and 1.0 of the normalised distance is used, and each
                // cell has a 30% chance. For radius 3, (2,1) gives 5/9 ≈ 0.56 and qualifies, while
                // (1,0) gives 0.11 and does not. The radius is at least 1, so the division is
                // never by zero.
                float d = (float) (dx * dx + dz * dz) / (radius * radius);
                if (d < 0.45F || d > 1.0F || random.nextFloat() > 0.3F) {
                    continue;
                }
                pos.setWithOffset(under, dx, 0, dz);
                // Decor needs a non-air block directly above so that it hangs from the canopy.
                if (free(level.getBlockState(pos)) && !level.getBlockState(pos.above()).isAir()) {
                    int len = 1 + random.nextInt(2);
                    // This hangs 1 or 2 blocks downward and stops early at the first cell that is
                    // not free.
                    for (int k = 0; k < len && free(level.getBlockState(pos)); k++) {
                        level.setBlock(pos, c.decor().get().getState(random, pos), 2);
                        pos.move(net.minecraft.core.Direction.DOWN);
                    }
                }
            }
        }
    }
}
