/*
 * Places a tapered pillar of blocks that can lean sideways and can hang downward from its origin.
 * The column height is sampled from the config, and each layer is a filled disc whose radius
 * shrinks toward the top. Each disc's centre shifts along one random horizontal direction. The top
 * one or two layers take the tip state and the rest take the main state. Blocks in the
 * feature-protected tag are left untouched.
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * Tapered, possibly leaning pillar.
 */
public class SpireFeature extends Feature<SpireFeature.Config> {

	public SpireFeature(Codec<Config> codec) {
		super(codec);
	}

	/** @param hanging grows downward from the origin */
	public record Config(
		BlockStateProvider state,
		BlockStateProvider tip,
		IntProvider height,
		float radius,
		float lean,
		boolean hanging
	) implements FeatureConfiguration {

		public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
			BlockStateProvider.CODEC.fieldOf("state").forGetter(Config::state),
			BlockStateProvider.CODEC.fieldOf("tip").forGetter(Config::tip),
			IntProvider.codec(1, 48).fieldOf("height").forGetter(Config::height),
			Codec.floatRange(0.3F, 4.5F).optionalFieldOf("radius", 1F).forGetter(Config::radius),
			Codec.floatRange(0F, 0.6F).optionalFieldOf("lean", 0F).forGetter(Config::lean),
			Codec.BOOL.optionalFieldOf("hanging", false).forGetter(Config::hanging)
		).apply(i, Config::new));
	}

	@Override
	public boolean place(FeaturePlaceContext<Config> context) {
		WorldGenLevel level = context.level();
		RandomSource rand = context.random();
		Config config = context.config();
		BlockPos origin = context.origin();

		// The codec limits height to 1 through 48, so dividing by it below is never a division by
		// zero.
		int height = config.height().sample(rand);
		int dir = config.hanging() ? -1 : 1;
		// Rejects the whole pillar, with nothing placed, if its far end or its origin lies within
		// 4 blocks of the world floor or 2 of the ceiling.
		if (Math.min(origin.getY(), origin.getY() + dir * height) <= level.getMinBuildHeight() + 4
			|| Math.max(origin.getY(), origin.getY() + dir * height) >= level.getMaxBuildHeight() - 2)
			return false;

		// Varies the configured radius by a random factor between 0.8 and 1.2.
		float baseRadius = config.radius() * (0.8F + rand.nextFloat() * 0.4F);
		double leanAngle = rand.nextDouble() * Math.PI * 2.0;
		// Caps the lean per layer at 6/height, so the total drift stays under 6 blocks. For
		// example, with height 20 and lean 0.6 the step is 0.3, giving a drift of 0.3 × 19 = 5.7
		// at the top.
		float leanX = (float) Math.cos(leanAngle) * Math.min(config.lean(), 6F / height);
		float leanZ = (float) Math.sin(leanAngle) * Math.min(config.lean(), 6F / height);
		int tipLayers = height > 10 ? 2 : 1;
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

		// Starts two layers past the origin so the base is embedded.
		for (int y = -2; y < height; y++) {
			// Clamping negative y keeps the two embedded layers at full base radius with no lean
			// offset.
			float t = (float) Math.max(0, y) / height;
			// The +0.35 floor keeps thin tops from vanishing. For example, with base radius 2,
			// height 10 and y = 9, t is 0.9 and (0.1)^0.9 ≈ 0.126, so r ≈ 0.60.
			float r = baseRadius * (float) Math.pow(1F - t, 0.9F) + 0.35F;
			float cx = origin.getX() + 0.5F + leanX * Math.max(0, y);
			float cz = origin.getZ() + 0.5F + leanZ * Math.max(0, y);
			int reach = Mth.ceil(r);
			boolean isTip = y >= height - tipLayers;
			for (int dx = -reach; dx <= reach; dx++) {
				for (int dz = -reach; dz <= reach; dz++) {
					int x = Mth.floor(cx) + dx, z = Mth.floor(cz) + dz;
					// Squared distance from this block's centre to the disc centre, which is
					// compared against r squared.
					float dist = (x + 0.5F - cx) * (x + 0.5F - cx) + (z + 0.5F - cz) * (z + 0.5F - cz);
					if (dist > r * r) continue;
					// dir mirrors the layer downward when hanging.
					cursor.set(x, origin.getY() + dir * y, z);
					BlockState old = level.getBlockState(cursor);
					if (old.is(BlockTags.FEATURES_CANNOT_REPLACE)) continue;
					// Flag 2 sends the change to clients without triggering neighbour updates.
					level.setBlock(cursor, (isTip ? config.tip() : config.state()).getState(rand, cursor), 2);
				}
			}
		}
		// Reports success even if every target block was protected and nothing was changed.
		return true;
	}
}
