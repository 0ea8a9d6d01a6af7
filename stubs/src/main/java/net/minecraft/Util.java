// Stand-in for net.minecraft.Util (Minecraft 1.21.1): small helpers (clock, make, background executor).
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;

public final class Util {
    private Util() {}

    /** Milliseconds from a monotonic clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static <T> T make(T object, Consumer<? super T> initializer) {
        initializer.accept(object);
        return object;
    }

    /** The shared pool for background work. */
    public static ExecutorService backgroundExecutor() {
        // Common pool here; vanilla has its own.
        return ForkJoinPool.commonPool();
    }
}
