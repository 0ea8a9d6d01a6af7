/*
 * Builds a boulder from solid ellipsoids drawn by `blob`. A main body is sized from a sampled
 * radius and lowered so a fraction of its vertical radius sits below the origin. Zero to two
 * smaller bumps are then centred at the body's centre height, somewhere within its footprint.
 * Every block comes from the state provider per position, and blocks tagged as not replaceable by
 * features are left untouched.
 */
package dev.dratalio.worldgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * A half-buried boulder: a solid ellipsoid sunk partly into the ground, with up to two smaller bumps
 * merged into it.
 */
public class BoulderFeature extends Feature<BoulderFeature.Config> {

    /**
     * `radius` is the base horizontal radius, 1–7. `height` scales it into the vertical radius,
     * and `buried` is the fraction of the vertical radius sunk below the origin.
     */
    public record Config(BlockStateProvider state, IntProvider radius, float height, float buried) implements FeatureConfiguration {
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockStateProvider.CODEC.fieldOf("state").forGetter(Config::state),
                IntProvider.codec(1, 7).fieldOf("radius").forGetter(Config::radius),
                Codec.floatRange(0.2F, 3.0F).optionalFieldOf("height", 0.8F).forGetter(Config::height),
                Codec.floatRange(0.0F, 1.0F).optionalFieldOf("buried", 0.35F).forGetter(Config::buried)
        ).apply(i, Config::new));
    }

    public BoulderFeature(Codec<Config> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<Config> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        Config c = context.config();
        BlockPos origin = context.origin();
        // Refuse origins within four blocks of the world floor.
        if (origin.getY() <= level.getMinBuildHeight() + 4) {
            return false;
        }

        int r = c.radius().sample(random);
        // The horizontal radii gain up to 0.7 each, so the body is slightly oval.
        float rx = r + random.nextFloat() * 0.7F;
        float rz = r + random.nextFloat() * 0.7F;
        float ry = Math.max(1.0F, r * c.height());
        // For r 3 and height 0.8, ry is 2.4. With buried 0.35, the centre drops round(0.84) = 1
        // block.
        BlockPos center = origin.below(Math.round(ry * c.buried()));

        blob(level, random, c.state(), center, rx, ry, rz);
        // nextInt(3) yields 0, 1 or 2 bumps.
        int bumps = random.nextInt(3);
        for (int b = 0; b < bumps; b++) {
            // Bumps are scaled to 45–75% of the body.
            float k = 0.45F + random.nextFloat() * 0.3F;
            // Each horizontal offset lies within ±0.7 of the body's radius on that axis, and the
            // bump keeps the body's centre height.
            BlockPos at = center.offset(
                    Mth.floor((random.nextFloat() - 0.5F) * rx * 1.4F),
                    0,
                    Mth.floor((random.nextFloat() - 0.5F) * rz * 1.4F));
            blob(level, random, c.state(), at, rx * k, ry * k, rz * k);
        }

        // Reports success whenever the height check passed, even if every block was skipped.
        return true;
    }

    /** A solid ellipsoid of blocks around {@code center}. */
    static void blob(WorldGenLevel level, RandomSource random, BlockStateProvider provider, BlockPos center, float rx, float ry, float rz) {
        // The loop box covers each axis out to its radius rounded up.
        int ix = Mth.ceil(rx);
        int iy = Mth.ceil(ry);
        int iz = Mth.ceil(rz);
        var pos = new BlockPos.MutableBlockPos();
        for (int dx = -ix; dx <= ix; dx++) {
            for (int dy = -iy; dy <= iy; dy++) {
                for (int dz = -iz; dz <= iz; dz++) {
                    // Normalised ellipsoid distance. For rx 3.4 and dx 3 alone it is 9 / 11.56 ≈
                    // 0.78, so the block is inside.
                    float d = (dx * dx) / (rx * rx) + (dy * dy) / (ry * ry) + (dz * dz) / (rz * rz);
                    if (d > 1.0F) continue;
                    pos.setWithOffset(center, dx, dy, dz);
                    if (level.getBlockState(pos).is(BlockTags.FEATURES_CANNOT_REPLACE)) continue;
                    // The provider is sampled per block, so mixed states are possible.
                    level.setBlock(pos, provider.getState(random, pos), Block.UPDATE_CLIENTS);
                }
            }
        }
    }
}
