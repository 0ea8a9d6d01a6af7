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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * A decorative arching root. It walks an arc between two ground points a span apart in a random
 * direction, rising in the middle.
 */
public class RootArchFeature extends Feature<RootArchFeature.Config> {
    public RootArchFeature(Codec<Config> codec) {
        super(codec);
    }

    public record Config(BlockStateProvider state, Optional<BlockStateProvider> top,
                         IntProvider span, IntProvider rise) implements FeatureConfiguration {
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockStateProvider.CODEC.fieldOf("state").forGetter(Config::state),
                BlockStateProvider.CODEC.optionalFieldOf("top").forGetter(Config::top),
                IntProvider.codec(3, 12).fieldOf("span").forGetter(Config::span),
                IntProvider.codec(1, 8).fieldOf("rise").forGetter(Config::rise)
        ).apply(i, Config::new));
    }

    private static boolean free(BlockState state) {
        return state.isAir() || state.canBeReplaced() || state.is(BlockTags.LEAVES);
    }

    @Override
    public boolean place(FeaturePlaceContext<Config> ctx) {
        var level = ctx.level();
        var random = ctx.random();
        Config cfg = ctx.config();
        BlockPos origin = ctx.origin();

        int span = cfg.span().sample(random);
        int rise = cfg.rise().sample(random);
        float heading = random.nextFloat() * Mth.TWO_PI;
        int endX = origin.getX() + Math.round(Mth.cos(heading) * span);
        int endZ = origin.getZ() + Math.round(Mth.sin(heading) * span);
        // The arc lays its ends at origin.getY() - 1 and endY - 1, treating both heights as one
        // above the ground.
        int endY = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, endX, endZ);

        // Both ends must sit at roughly the same height, and the start on sturdy ground.
        if (Math.abs(endY - origin.getY()) > 3) {
            return false;
        }
        // origin.below() is the arc's first block, at t = 0.
        if (!level.getBlockState(origin.below()).isFaceSturdy(level, origin.below(), Direction.UP)) {
            return false;
        }

        // Three samples per block of span keep the arc continuous.
        int steps = span * 3;

        var pos = new BlockPos.MutableBlockPos();
        BlockPos previous = null;
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            int x = Math.round(Mth.lerp(t, origin.getX(), endX));
            int z = Math.round(Mth.lerp(t, origin.getZ(), endZ));
            // sin(t * PI) is 0 at both ends and 1 midway, so the arc peaks rise blocks above the
            // straight line at t = 0.5.
            int y = Math.round(Mth.lerp(t, origin.getY() - 1, endY - 1) + rise * Mth.sin(t * Mth.PI));
            pos.set(x, y, z);
            // Several samples round to the same block. Repeats are skipped so each block is
            // written and decorated once.
            if (pos.equals(previous)) {
                continue;
            }
            // Where the arc jumps more than one block in height, fill the gap between.
            if (previous != null && Math.abs(previous.getY() - y) > 1) {
                // Every block strictly between the two heights; a step from 64 to 67 adds 65 and 66.
                // pos is then reset to the arc point.
                for (int fy = Math.min(previous.getY(), y) + 1; fy < Math.max(previous.getY(), y); fy++) {
                    place(level, random, cfg.state(), pos.set(x, fy, z));
                }
                pos.set(x, y, z);
            }
            place(level, random, cfg.state(), pos);
            // Now and then put the top state on the arc where there is air above it.
            if (cfg.top().isPresent() && random.nextFloat() < 0.6F) {
                BlockPos above = pos.above();
                if (level.getBlockState(above).isAir()) {
                    // The top state goes only into air, not into plants or leaves that place()
                    // would overwrite.
                    level.setBlock(above, cfg.top().get().getState(random, above), Block.UPDATE_CLIENTS);
                }
            }
            // This must be a copy because pos changes every step. If previous were pos itself, the
            // equality check would always be true.
            previous = pos.immutable();
        }
        return true;
    }

    private static void place(WorldGenLevel level, RandomSource random,
                              BlockStateProvider provider, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Writes only into air, replaceable blocks, leaves and dirt-tagged blocks. The root passes
        // through soil and leaves stone and other solid blocks untouched.
        if (free(state) || state.is(BlockTags.DIRT)) {
            level.setBlock(pos, provider.getState(random, pos), Block.UPDATE_CLIENTS);
        }
    }
}
