// Stand-in for net.minecraft.util.RandomSource (Minecraft 1.21.1): a seeded random number source.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {

    static RandomSource create() {
        return new JavaRandom(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        return new JavaRandom(seed);
    }

    void setSeed(long seed);

    int nextInt(int bound);

    default int nextIntBetweenInclusive(int min, int max) {
        return nextInt(max - min + 1) + min;
    }

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    /** The plain implementation over java.util.Random. */
    final class JavaRandom implements RandomSource {
        /**
         * java.util.Random tolerates calls from several threads; Minecraft's default
         * LegacyRandomSource can instead throw when two threads use it at once.
         */
        private final Random random;

        JavaRandom(long seed) {
            this.random = new Random(seed);
        }

        public void setSeed(long seed) { random.setSeed(seed); }

        public int nextInt(int bound) { return random.nextInt(bound); }

        public boolean nextBoolean() { return random.nextBoolean(); }

        public float nextFloat() { return random.nextFloat(); }

        public double nextDouble() { return random.nextDouble(); }

        public double nextGaussian() { return random.nextGaussian(); }
    }
}
