package dev.dratalio.flight;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

/**
 * The asteroid-proximity warning: a budgeted sweep of the world's final
 * density on a coarse sphere around a cruising ship. Sample points whose
 * density is above -0.999 count as hits; the nearest, spaced apart, are
 * sent to the crew as markers.
 */
public final class AsteroidRadar {

    /**
     * Cap on markers per completed sweep; the payload decoder also limits its read count to three
     * doubles per marker.
     */
    public static final int MAX_MARKERS = 5;
    private static final int STEP = 96;
    private static final int RADIUS = 1536;
    private static final int SPREAD = 400;
    private static final int PER_TICK = 400;
    /** Only sample points inside this altitude band are evaluated. */
    private static final int LAYER_MIN = -1024;
    private static final int LAYER_MAX = 1023;

    private static final class Sweep {
        final Vector3d center = new Vector3d();
        int index;
        final java.util.List<double[]> hits = new java.util.ArrayList<>();
    }

    private static final java.util.Map<Integer, Sweep> SWEEPS = new java.util.HashMap<>();

    /**
     * Samples per axis: 1536 / 96 = 16, so N = 33 points from -16 to +16 steps; the cube holds 33³
     * = 35937 indices.
     */
    private static final int N = RADIUS / STEP * 2 + 1;

    private AsteroidRadar() {}

    /**
     * Sweeps are keyed by slot and survive across ticks; a sweep is dropped whenever the ship
     * leaves cruise or has no crew, so a new one starts fresh.
     */
    static void tick(ServerLevel level, CruiseShip s, java.util.List<ServerPlayer> crew) {
        if (crew.isEmpty() || s.mode != CruiseShip.Mode.CRUISE) {
            SWEEPS.remove(s.slot);
            return;
        }
        // Outside this band no sample could fall in the altitude layer; an in-progress sweep is
        // discarded and an empty list clears markers already shown.
        if (s.pos.y < -2560.0 || s.pos.y > 2559.0) {
            if (SWEEPS.remove(s.slot) != null) send(s, crew, java.util.List.of());
            return;
        }
        // The centre is fixed at the ship's position when the sweep starts, so all samples of one
        // sweep share a grid even while the ship moves.
        Sweep w = SWEEPS.computeIfAbsent(s.slot, k -> {
            Sweep n = new Sweep();
            n.center.set(s.pos);
            return n;
        });

        DensityFunction density = level.getChunkSource().randomState()
                .router().finalDensity();
        int total = N * N * N;
        int done = 0;
        // At most PER_TICK density samples per tick; the sweep resumes
        // where it left off on the next tick.
        while (done < PER_TICK && w.index < total) {
            int i = w.index;
            // Index decomposes as x fastest, then y, then z, each offset centred on zero
            // (-16..16).
            int dx = (i % N) - N / 2;
            int dy = ((i / N) % N) - N / 2;
            int dz = (i / (N * N)) - N / 2;
            // Only points inside the sphere of radius 16 steps count; corners of the cube are
            // skipped without spending budget.
            if (dx * dx + dy * dy + dz * dz <= (N / 2) * (N / 2)) {
                int x = (int) Math.floor(w.center.x) + dx * STEP;
                int y = (int) Math.floor(w.center.y) + dy * STEP;
                int z = (int) Math.floor(w.center.z) + dz * STEP;
                if (y >= LAYER_MIN && y <= LAYER_MAX) {
                    // Only evaluated samples count against the per-tick budget, so skipped indices
                    // never stall the sweep.
                    done++;
                    if (density.compute(new DensityFunction.SinglePointContext(x, y, z))
                            > -0.999) w.hits.add(new double[] { x, y, z });
                }
            }
            w.index++;
        }
        if (w.index < total) return;

        // Complete: nearest first, greedy min-spacing between markers.
        Vector3d c = new Vector3d(s.pos);
        // Hits are ranked against the ship's current position, not the sweep centre.
        w.hits.sort((a, b) -> Double.compare(c.distanceSquared(a[0], a[1], a[2]),
                c.distanceSquared(b[0], b[1], b[2])));
        java.util.List<double[]> out = new java.util.ArrayList<>();
        for (double[] h : w.hits) {
            boolean far = true;
            for (double[] o : out) {
                double ex = h[0] - o[0];
                double ey = h[1] - o[1];
                double ez = h[2] - o[2];
                // A hit closer than SPREAD blocks to an already chosen marker is skipped, so the list
                // keeps at most one marker per cluster.
                if (ex * ex + ey * ey + ez * ez < SPREAD * SPREAD) {
                    far = false;
                    break;
                }
            }
            if (far) out.add(h);
            if (out.size() >= MAX_MARKERS) break;
        }
        send(s, crew, out);
        // Removing the finished sweep makes the next tick start a new one around the then-current
        // position.
        SWEEPS.remove(s.slot);
    }

    private static void send(CruiseShip s, java.util.List<ServerPlayer> crew,
            java.util.List<double[]> points) {
        double[] flat = new double[points.size() * 3];
        for (int i = 0; i < points.size(); i++) {
            System.arraycopy(points.get(i), 0, flat, i * 3, 3);
        }
        AsteroidRadarPayload p = new AsteroidRadarPayload(s.slot, flat);
        for (ServerPlayer c : crew) PacketDistributor.sendToPlayer(c, p);
    }

    /**
     * Drops any partial sweep for the slot without notifying the crew.
     */
    static void forget(int slot) {
        SWEEPS.remove(slot);
    }
}
