package dev.dratalio.compat.dh;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a terrain density into the vertical layers of one LOD column.
 *
 * <p>DH stores a single surface per column, so anything overhanging or floating
 * in the sky (our islands) is otherwise shaved to a flat plate when distant. We
 * coarse-sample, then:</p>
 *
 * <ul>
 *   <li>stop immediately when the sparse probes find nothing above the
 *       threshold (the void between islands);</li>
 *   <li>otherwise bisect to the true surface crossings and stack each solid run
 *       as stone, sub layer and one surface block.</li>
 * </ul>
 */
public final class LodColumns {

    /** Spacing of the sparse empty-column probes. */
    public static final int PROBE_STEP = 16;

    public static final int AIR = 0;
    public static final int TOP = 1;
    public static final int SUB = 2;
    public static final int STONE = 3;

    /** {@code (x, absoluteY, z) → density}. Solid where {@code density > 0}. */
    @FunctionalInterface
    public interface Density {
        double at(int x, int y, int z);
    }

    /** One column layer, relative to {@code minY}. Top-most = {@link #TOP} (single surface block). */
    public record Segment(int bottom, int top, int kind) {}

    private LodColumns() {}

    /**
     * Builds one LOD column.
     *
     * @param density        terrain density; solid where {@code density > 0}
     * @param step           vertical sub-sample spacing (values below 1 count as 1)
     * @param subDepth       depth of the SUB layer beneath each surface block
     * @param emptyAtOrBelow return a single AIR segment if every probe is at/below
     *                       this value (sparse-void shortcut); pass
     *                       {@link Double#NEGATIVE_INFINITY} to disable
     */
    public static List<Segment> column(Density density, int x, int z, int minY, int height,
                                       int step, int subDepth, double emptyAtOrBelow) {
        // NEGATIVE_INFINITY disables this block because no density can be at or below it while any
        // probe exists.
        if (emptyAtOrBelow > Double.NEGATIVE_INFINITY) {
            // Sparse shortcut : probe every PROBE_STEP blocks; any probe above
            // the threshold falls through to the full scan of the column.
            boolean empty = true;
            // Probes start at 8 and step 16, so a height of 40 probes y 8, 24 and 40 excluded; a
            // height of 8 or less probes nothing and counts as empty.
            for (int y = 8; y < height && empty; y += PROBE_STEP)
                empty = density.at(x, y + minY, z) <= emptyAtOrBelow;
            if (empty) return List.of(new Segment(0, height, AIR));
        }
        step = Math.max(1, step);
        // Ceiling division: height 100 with step 8 gives 13 cells.
        int cells = (height + step - 1) / step;
        // Maximal same-class runs over the coarse probe grid.
        List<int[]> runs = new ArrayList<>(); // {runStart, runEnd, solid}
        int runStart = 0;
        // Each sample sits mid-cell, e.g. step 8 samples y 4, 12, 20 and the last is clamped to
        // height - 1.
        boolean prevSolid = solid(density, x, sampleY(0, step, height) + minY, z);
        int prevY = sampleY(0, step, height);
        for (int i = 1; i < cells; i++) {
            int y = sampleY(i, step, height);
            boolean s = solid(density, x, y + minY, z);
            if (s != prevSolid) {
                // Runs between coarse samples are located exactly by bisection, but a run thinner
                // than one step lying between two same-class samples is missed.
                int boundary = refine(density, x, z, minY, prevY, y, prevSolid);
                if (boundary > runStart) runs.add(new int[]{runStart, boundary, prevSolid ? 1 : 0});
                runStart = boundary;   // a fully-collapsed run contributes nothing
                prevSolid = s;
            }
            prevY = y;
        }
        if (height > runStart) runs.add(new int[]{runStart, height, prevSolid ? 1 : 0});
        // Stack each solid run : deep stone, sub layer, then ONE surface block on top.
        List<Segment> out = new ArrayList<>(runs.size() + 4);
        for (int[] r : runs) {
            if (r[2] == 0) { out.add(new Segment(r[0], r[1], AIR)); continue; }
            int b = r[0], t = r[1];
            // The surface block is the run's top block; e.g. run 10..20 with subDepth 3 yields
            // stone 10..16, sub 16..19, top 19..20.
            int topBottom = t - 1;
            int subBottom = Math.max(b, topBottom - subDepth);
            if (subBottom > b) out.add(new Segment(b, subBottom, STONE));
            if (topBottom > subBottom) out.add(new Segment(subBottom, topBottom, SUB));
            // A one-block run becomes only a TOP segment.
            out.add(new Segment(Math.max(b, topBottom), t, TOP));
        }
        return out;
    }

    private static int sampleY(int i, int step, int height) {
        // Clamped so the last partial cell still samples inside the column.
        return Math.min(i * step + step / 2, height - 1);
    }

    private static boolean solid(Density d, int x, int y, int z) {
        return d.at(x, y, z) > 0.0;
    }

    /** Bisects between two samples of different class; returns the first y of the upper class. */
    private static int refine(Density d, int x, int z, int minY, int lowY, int highY, boolean lowSolid) {
        int lo = lowY, hi = highY;
        while (hi - lo > 1) {
            // Unsigned shift keeps the midpoint correct even if lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            if (solid(d, x, mid + minY, z) == lowSolid) lo = mid; else hi = mid;
        }
        return hi;
    }
}
