package dev.dratalio.client;

import dev.dratalio.space.Comets;
import dev.dratalio.space.Meteors;
import dev.dratalio.space.StarSystemDef;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The client's sky: where a comet is and how it looks, and which meteors are in flight. Both are pure functions
 * of {@link Comets} geometry and a seed; meteors can additionally be forced per dimension by the server.
 */
public final class SkyEvents {

    private SkyEvents() {
    }

    // ---- forced meteors, per dimension ----

    private static final Map<String, Long> FORCED = new HashMap<>();

    public static void force(Meteors.ForcePayload p) {
        // Keyed by the dimension id string; a later force replaces the earlier end time.
        FORCED.put(p.dimension(), p.until());
    }

    static boolean forced(ResourceKey<Level> dim, long gameTime) {
        Long until = FORCED.get(dim.location().toString());
        // The end time is exclusive.
        return until != null && gameTime < until;
    }

    // ---- the comet: full appearance from the geometry alone ----

    /**
     * Everything render-time needs: position, the direction away from the sun, a tail path of earlier positions,
     * and an activity level (0..1) that grows toward perihelion and sets the coma size and ion tail length.
     */
    record Comet(Vec3 pos, Vec3 antiSun, Vec3[] path, double activity, double coma, double ionLen) {
    }

    /** null when {@link Comets#position} gives no position. */
    static Comet comet(StarSystemDef sys, double ticks) {
        Vec3 pos = Comets.position(sys, ticks);
        if (pos == null) return null;
        double r = pos.length();
        double q = Comets.perihelion(sys);
        // Distance 34000 gives 0 and perihelion distance gives 1; past those the value is clamped.
        double k = clamp((34000 - r) / (34000 - q), 0, 1); // 0 at 34k, 1 at perihelion
        // Smoothstep, so activity eases in and out: k 0.5 stays 0.5, k 0.25 becomes about 0.16.
        k = k * k * (3 - 2 * k);
        // Speed is at least 0.5 per tick, which keeps the span division bounded.
        double speed = Math.max(pos.distanceTo(Comets.position(sys, ticks - 1)), 0.5);
        // Tail span in ticks scales with activity over speed, kept within 60..4000.
        double span = clamp(14000 * k / speed, 60, 4000);
        Vec3[] path = new Vec3[5];
        // Five earlier positions, evenly spaced back over the span, oldest last.
        for (int i = 0; i < path.length; i++) path[i] = Comets.position(sys, ticks - span * (i + 1) / path.length);
        return new Comet(pos, pos.scale(1 / r), path,
                k, 260 + 520 * k, 12000 * Math.pow(k, 1.3));
    }

    // ---- meteors: deterministic time slots, sporadics and shower streams on meteor nights ----

    private static final double METEOR_NIGHTS = 0.05; // share of days that have meteors
    private static final int SLOT = 300;

    /**
     * The visible streak on the unit sky sphere: {@code from.xyz, progress, to.xyz, brightness}, or null when no
     * meteor is in flight.
     *
     * @param planetSeed the planet's seed
     * @param ticks      sky time
     * @param day        day number; only some days have meteors, see {@link #METEOR_NIGHTS}
     * @param force      forced: meteors appear regardless of the day
     */
    static float[] meteor(int planetSeed, double ticks, long day, boolean force) {
        // Decides per day whether it is a meteor night; force skips this check.
        if (!force && h(planetSeed ^ 0x5bd1e995, (int) day) >= METEOR_NIGHTS) return null; // no meteors tonight
        // Sky time is split into 300-tick slots, each holding at most one meteor.
        long slot = (long) Math.floor(ticks / SLOT);
        int s = planetSeed * 31 + (int) slot;
        // about one slot in ten stays empty
        if (h(s, 0) > 0.9) return null;
        boolean shower = h(s, 9) < 0.75;
        double duration = 14 + 22 * h(s, 1);
        // The start is placed so the whole streak fits in its slot.
        double start = slot * (double) SLOT + h(s, 2) * (SLOT - duration);
        double p = (ticks - start) / duration;
        if (p < 0 || p > 1) return null;

        Vec3 from;
        Vec3 dir;
        if (shower) {
            // The radiant is fixed for the whole day; each streak starts at an angular offset from it.
            double ra = 2 * Math.PI * h(planetSeed, (int) day * 3 + 1);
            double rh = 0.5 + 0.7 * h(planetSeed, (int) day * 3 + 2);
            Vec3 radiant = sphere(ra, rh);
            double oa = 2 * Math.PI * h(s, 3);
            double od = 0.08 + 0.35 * h(s, 4);
            // The crossing breaks down when the radiant points straight up; its altitude stays
            // below that.
            Vec3 e1 = radiant.cross(new Vec3(0, 1, 0)).normalize();
            Vec3 e2 = e1.cross(radiant);
            from = radiant.scale(Math.cos(od)).add(e1.scale(Math.sin(od) * Math.cos(oa)))
                    .add(e2.scale(Math.sin(od) * Math.sin(oa))).normalize();
            dir = from.subtract(radiant.scale(from.dot(radiant))).normalize(); // tangent, heading away from the radiant
        } else {
            // Sporadics: anywhere above the horizon, random heading.
            from = sphere(2 * Math.PI * h(s, 3), 0.35 + 0.85 * h(s, 4));
            Vec3 e1 = from.cross(new Vec3(0, 1, 0)).normalize();
            Vec3 e2 = e1.cross(from);
            // beta lies in -pi..0, which gives the heading's e2 component a sign of zero or below.
            double beta = -Math.PI * h(s, 5);
            dir = e1.scale(Math.cos(beta)).add(e2.scale(Math.sin(beta)));
        }
        // Streaks starting low in the sky are dropped.
        if (from.y < 0.12) return null; // too close to the horizon

        double len = 0.18 + 0.4 * h(s, 6); // sky radians
        // Moves along the great circle from from in direction dir by len radians.
        Vec3 to = from.scale(Math.cos(len)).add(dir.scale(Math.sin(len))).normalize();
        // About 6% of meteors are extra-bright fireballs.
        double bright = h(s, 7) > 0.94 ? 2.2 : 0.55 + 0.6 * h(s, 8);
        return new float[]{(float) from.x, (float) from.y, (float) from.z,
                (float) p, (float) to.x, (float) to.y, (float) to.z, (float) bright};
    }

    /** Unit vector from azimuth and altitude, both in radians. */
    private static Vec3 sphere(double azimuth, double altitude) {
        double c = Math.cos(altitude);
        return new Vec3(c * Math.cos(azimuth), Math.sin(altitude), c * Math.sin(azimuth));
    }

    private static double h(int seed, int k) {
        return Comets.h(seed, k);
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    static final double NUCLEUS_RADIUS = 90;

}
