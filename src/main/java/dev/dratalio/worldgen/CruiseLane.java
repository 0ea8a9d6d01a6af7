/*
 * Marks every column by its X position alone, ignoring Y and Z: blocks at or past start get -1 and
 * all others get 1e6, and both codecs read and write only that one value.
 */
package dev.dratalio.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Sign mask along the X axis: {@code -1} for blocks at or beyond {@code start}, {@code 1e6} before it.
 */
public record CruiseLane(double start) implements DensityFunction.SimpleFunction {

	public static final MapCodec<CruiseLane> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.DOUBLE.fieldOf("start").forGetter(CruiseLane::start)
	).apply(i, CruiseLane::new));
	public static final KeyDispatchDataCodec<CruiseLane> CODEC = KeyDispatchDataCodec.of(MAP_CODEC);

	@Override
	public double compute(FunctionContext ctx) {
		// With start 1000, block X 999 gives 1e6 and block X 1000 gives -1, so the boundary column
		// falls inside the lane.
		return ctx.blockX() >= start ? -1 : 1e6;
	}

	/**
	 * Both bounds are the two constants compute returns, so they are exact.
	 */
	@Override
	public double minValue() {
		return -1;
	}

	@Override
	public double maxValue() {
		return 1e6;
	}

	@Override
	public KeyDispatchDataCodec<? extends DensityFunction> codec() {
		return CODEC;
	}
}
