package dev.dratalio.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Sparse craters, volcanic cones, spires and mesas scattered over grid cells. Each cell holds at most
 * one feature, placed and sized by hashing the cell coordinates; the 3x3 neighbourhood of cells around
 * a column is evaluated. Craters and volcanoes add up, spires and mesas take the highest value.
 */
public record CellFeatures(Shape shape, int seed, double cellSize, double chance, double radiusMin,
		double radiusMax, double height) implements DensityFunction.SimpleFunction {

	public enum Shape implements StringRepresentable {
		CRATER("crater"), VOLCANO("volcano"), SPIRE("spire"), MESA("mesa");

		public static final Codec<Shape> CODEC = StringRepresentable.fromEnum(Shape::values);
		private final String name;

		Shape(String name) {
			this.name = name;
		}

		@Override
		public String getSerializedName() {
			return name;
		}
	}

	public static final MapCodec<CellFeatures> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Shape.CODEC.fieldOf("shape").forGetter(CellFeatures::shape),
			Codec.INT.fieldOf("seed").forGetter(CellFeatures::seed),
			Codec.doubleRange(8, 8192).fieldOf("cell_size").forGetter(CellFeatures::cellSize),
			Codec.doubleRange(0, 1).fieldOf("chance").forGetter(CellFeatures::chance),
			Codec.doubleRange(1, 4096).fieldOf("radius_min").forGetter(CellFeatures::radiusMin),
			Codec.doubleRange(1, 4096).fieldOf("radius_max").forGetter(CellFeatures::radiusMax),
			Codec.doubleRange(-512, 512).fieldOf("height").forGetter(CellFeatures::height)
	).apply(i, CellFeatures::new));
	public static final KeyDispatchDataCodec<CellFeatures> CODEC = KeyDispatchDataCodec.of(MAP_CODEC);

	@Override
	public double compute(FunctionContext ctx) {
		double x = ctx.blockX();
		double z = ctx.blockZ();
		// Floor rather than a cast so negative coordinates land in the right cell: x = -1 with
		// cellSize 64 gives cell -1, not 0.
		long cx = (long) Math.floor(x / cellSize);
		long cz = (long) Math.floor(z / cellSize);
		double sum = 0;
		double best = 0;
		// Visits the column's own cell and its eight neighbours, so features centred in adjacent
		// cells still reach this column.
		for (long gx = cx - 1; gx <= cx + 1; gx++) {
			for (long gz = cz - 1; gz <= cz + 1; gz++) {
				// A cell holds a feature only when its salt-0 hash is below chance, so chance 0
				// yields no features at all.
				if (TerrainMath.hash(gx, gz, seed, 0) >= chance) continue;
				// Salts 1 and 2 jitter the centre. For hash values in [0,1) it stays within
				// 15%..85% of the cell.
				double px = (gx + 0.15 + 0.7 * TerrainMath.hash(gx, gz, seed, 1)) * cellSize;
				double pz = (gz + 0.15 + 0.7 * TerrainMath.hash(gx, gz, seed, 2)) * cellSize;
				double u = TerrainMath.hash(gx, gz, seed, 3);
				// Squaring u skews toward radiusMin: u = 0.5 picks a radius a quarter of the way
				// from min to max.
				double r = radiusMin + (radiusMax - radiusMin) * u * u; // biased toward small features
				double dx = x - px;
				double dz = z - pz;
				double t = Math.sqrt(dx * dx + dz * dz) / r;
				// Big features are taller.
				double h = height * Math.pow(r / radiusMax, 0.75);
				switch (shape) {
					case CRATER -> sum += crater(t, h, r);
					case VOLCANO -> sum += volcano(t, h);
					// Spires and mesas take the maximum, so overlapping ones do not stack. Craters
					// and volcanoes do add.
					case SPIRE -> best = Math.max(best, t < 1 ? h * Math.pow(1 - t, 0.35) : 0);
					case MESA -> best = Math.max(best, h * TerrainMath.smoothstep(1, 0.82, t));
				}
			}
		}
		// Only one of sum or best is ever non-zero, because shape is fixed per instance.
		return sum + best;
	}

	/** Pronounced bowl inside a sharp rim, with a small central uplift in big craters. */
	private static double crater(double t, double h, double r) {
		// The crater footprint reaches 1.6 radii, rim included. Beyond that it contributes exactly
		// 0.
		if (t >= 1.6) return 0;
		double bowl = t < 1 ? -h * (1 - t * t) : 0;
		double rim = 0.35 * h * Math.exp(-((t - 1) / 0.2) * ((t - 1) / 0.2));
		// Taper the rim to zero at the footprint edge so the crater meets the surface flush.
		if (t > 1.2) rim *= (1.6 - t) / 0.4;
		// The central peak appears only in craters wider than 45 blocks.
		double peak = r > 45 ? 0.3 * h * Math.exp(-((t / 0.18) * (t / 0.18))) : 0;
		return bowl + rim + peak;
	}

	/** Steep smooth cone with a shallow crater at the top. */
	private static double volcano(double t, double h) {
		// The cone reaches zero exactly at t = 1.3, so the early return leaves no step at the
		// edge.
		if (t >= 1.3) return 0;
		double cone = h * Math.pow(1 - t / 1.3, 1.5);
		double caldera = t < 0.25 ? -0.3 * h * (1 - (t / 0.25) * (t / 0.25)) : 0;
		return cone + caldera;
	}

	@Override
	public double minValue() {
		return -2 * Math.abs(height);
	}

	@Override
	public double maxValue() {
		return 2 * Math.abs(height);
	}

	@Override
	public KeyDispatchDataCodec<? extends DensityFunction> codec() {
		return CODEC;
	}
}
