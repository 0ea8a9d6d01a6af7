package dev.dratalio.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Sparse ridged dune ranges. Patchiness is driven by a large-scale coverage mask: outside dune fields
 * the function is exactly {@code 0}, inside them it is bounded by {@code height}. Ridges run along
 * {@code angle}, are warped by one noise octave, and crest height varies lengthwise.
 */
public record Dunes(int seed, double wavelength, double height, double angle, double warp, double coverage,
		double maskScale) implements DensityFunction.SimpleFunction {

	public static final MapCodec<Dunes> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.INT.fieldOf("seed").forGetter(Dunes::seed),
			Codec.doubleRange(4, 4096).fieldOf("wavelength").forGetter(Dunes::wavelength),
			Codec.doubleRange(0, 256).fieldOf("height").forGetter(Dunes::height),
			Codec.DOUBLE.fieldOf("angle").forGetter(Dunes::angle),
			Codec.doubleRange(0, 4096).fieldOf("warp").forGetter(Dunes::warp),
			Codec.doubleRange(0, 1).fieldOf("coverage").forGetter(Dunes::coverage),
			Codec.doubleRange(16, 65536).fieldOf("mask_scale").forGetter(Dunes::maskScale)
	).apply(i, Dunes::new));
	public static final KeyDispatchDataCodec<Dunes> CODEC = KeyDispatchDataCodec.of(MAP_CODEC);

	@Override
	public double compute(FunctionContext ctx) {
		double x = ctx.blockX();
		double z = ctx.blockZ();
		// Ramp of width 0.24 centred on 1 - coverage. Higher coverage lowers the threshold, so
		// more of the noise field counts as dune field.
		double mask = TerrainMath.smoothstep(1 - coverage - 0.12, 1 - coverage + 0.12,
				TerrainMath.valueNoise(x / maskScale, z / maskScale, seed + 7L));
		// Skips the remaining noise lookups outside dune fields and returns exactly 0.
		if (mask <= 0) return 0;
		double ca = Math.cos(angle);
		double sa = Math.sin(angle);
		double u = x * ca + z * sa; // across the ridges
		double v = -x * sa + z * ca; // along the ridges
		double w = (TerrainMath.valueNoise(x / (wavelength * 4), z / (wavelength * 4), seed) - 0.5) * 2 * warp;
		double s = (u + w) / wavelength;
		// Keeps only the fractional part, in [0,1), which is correct for negative s too.
		s -= Math.floor(s);
		// Asymmetric ridge: a gentle rise over three quarters of the wavelength, then a steep drop
		// over the last quarter.
		double profile = s < 0.75 ? TerrainMath.smoothstep(0, 0.75, s) : 1 - TerrainMath.smoothstep(0.75, 1, s);
		// Lengthwise variation of the crest height.
		double crest = 0.55 + 0.45 * TerrainMath.valueNoise(v / (wavelength * 3), u / (wavelength * 6), seed + 3L);
		return height * profile * crest * mask;
	}

	@Override
	public double minValue() {
		return 0;
	}

	@Override
	public double maxValue() {
		return Math.abs(height);
	}

	@Override
	public KeyDispatchDataCodec<? extends DensityFunction> codec() {
		return CODEC;
	}
}
