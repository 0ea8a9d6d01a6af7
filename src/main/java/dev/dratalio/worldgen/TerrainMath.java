package dev.dratalio.worldgen;

/**
 * Small pure helpers shared by the density functions: a lattice hash, a smoothstep and a smooth
 * value noise. Everything is stateless, so the functions are safe on the worker threads that
 * evaluate density functions.
 */
public final class TerrainMath {

	private TerrainMath() {
	}

	/**
	 * Deterministic hash of a lattice point, a seed and a salt, in [0,1). Different salts give
	 * independent values for the same point.
	 */
	public static double hash(long x, long z, long seed, int salt) {
		// Each input gets its own odd multiplier before mixing. The long arithmetic wraps
		// silently, and the salt is widened to long before its multiply.
		long h = seed * 0x9E3779B97F4A7C15L + x * 0xC2B2AE3D27D4EB4FL + z * 0x165667B19E3779F9L
				+ salt * 0x27D4EB2F165667C5L;
		// Finalizer of a 64-bit mixer: every input bit reaches every output bit.
		h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
		h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
		h ^= (h >>> 31);
		// The top 53 bits scaled by 2^-53 give a double in [0,1), never 1.
		return (h >>> 11) * 0x1.0p-53;
	}

	/**
	 * Hermite smoothstep: 0 at edge0, 1 at edge1, smooth in between. Reversed edges (edge0 > edge1)
	 * give the falling ramp, e.g. smoothstep(1, 0.82, t) is 1 up to t = 0.82 and 0 from t = 1.
	 */
	public static double smoothstep(double edge0, double edge1, double x) {
		double t = (x - edge0) / (edge1 - edge0);
		// Clamping gives exactly 0 before the ramp and exactly 1 after it.
		t = t < 0 ? 0 : t > 1 ? 1 : t;
		return t * t * (3 - 2 * t);
	}

	/**
	 * Smooth 2-D value noise in [0,1]: a hashed value at each integer lattice point, blended with a
	 * smoothstep fade across the cell. Its mean is about 0.5.
	 */
	public static double valueNoise(double x, double z, long seed) {
		// floor, unlike a cast, sends negatives to the cell below: x = -0.3 gives ix = -1 and tx =
		// 0.7.
		double fx = Math.floor(x);
		double fz = Math.floor(z);
		long ix = (long) fx;
		long iz = (long) fz;
		double tx = x - fx;
		double tz = z - fz;
		// Fade curves give a continuous slope across cell borders.
		double sx = tx * tx * (3 - 2 * tx);
		double sz = tz * tz * (3 - 2 * tz);
		// All four corners use salt 0, so adjacent cells share their edge values.
		double v00 = hash(ix, iz, seed, 0);
		double v10 = hash(ix + 1, iz, seed, 0);
		double v01 = hash(ix, iz + 1, seed, 0);
		double v11 = hash(ix + 1, iz + 1, seed, 0);
		// Blend along X on both edges of the cell, then blend those along Z.
		double a = v00 + (v10 - v00) * sx;
		double b = v01 + (v11 - v01) * sx;
		return a + (b - a) * sz;
	}
}
