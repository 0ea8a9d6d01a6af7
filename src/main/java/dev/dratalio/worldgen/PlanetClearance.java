package dev.dratalio.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Sign mask for a star system: {@code -1} inside the star's exclusion sphere or any planet's entry
 * sphere (plus margin), {@code 1e6} everywhere else. Unknown systems have no spheres.
 */
public record PlanetClearance(String system) implements DensityFunction.SimpleFunction {

	public static final MapCodec<PlanetClearance> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.STRING.fieldOf("system").forGetter(PlanetClearance::system)
	).apply(i, PlanetClearance::new));
	public static final KeyDispatchDataCodec<PlanetClearance> CODEC = KeyDispatchDataCodec.of(MAP_CODEC);

	/** Clear margin beyond the entry-sphere radius. */
	static final double PLANET_MARGIN = 48;
	/** Star exclusion radius as a multiple of the star radius. */
	static final double STAR_FACTOR = 1.6;

	/**
	 * Cache of sphere data keyed by system id. Each entry is built once and kept for the life of
	 * the process.
	 */
	private static final Map<String, double[]> SPHERES = new ConcurrentHashMap<>();

	/** Spheres as packed [cx, cy, cz, radiusSq, ...]: star first, then planets. */
	private static double[] spheres(String system) {
		// An unknown id caches an empty array, so compute returns 1e6 everywhere for that system.
		return SPHERES.computeIfAbsent(system, id -> {
			StarSystemDef sys = Planets.systemById(id).orElse(null);
			if (sys == null) return new double[0];
			List<PlanetDef> planets = Planets.inSystem(sys.index());
			double[] s = new double[4 * (planets.size() + 1)];
			double rs = sys.starRadius() * STAR_FACTOR;
			s[0] = sys.starPos().x;
			s[1] = sys.starPos().y;
			s[2] = sys.starPos().z;
			// Radii are stored squared so compute can compare squared distances without a square
			// root.
			s[3] = rs * rs;
			for (int i = 0; i < planets.size(); i++) {
				PlanetDef p = planets.get(i);
				// Example: entryRadius 200 gives a clear radius of 248, stored as 61504.
				double r = p.entryRadius() + PLANET_MARGIN;
				s[4 * i + 4] = p.spacePos().x;
				s[4 * i + 5] = p.spacePos().y;
				s[4 * i + 6] = p.spacePos().z;
				s[4 * i + 7] = r * r;
			}
			return s;
		});
	}

	@Override
	public double compute(FunctionContext ctx) {
		double[] s = spheres(system);
		double x = ctx.blockX();
		double y = ctx.blockY();
		double z = ctx.blockZ();
		for (int i = 0; i < s.length; i += 4) {
			double dx = x - s[i];
			double dy = y - s[i + 1];
			double dz = z - s[i + 2];
			// Strict less-than, so a point exactly on a sphere's surface counts as outside.
			if (dx * dx + dy * dy + dz * dz < s[i + 3]) return -1;
		}
		return 1e6;
	}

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
