package dev.dratalio.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.dratalio.space.Galaxy;
import dev.dratalio.space.Moons;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How a planet looks from space, read from its {@code "look"} object in {@code dratalio/galaxy.json}:
 * {@code texture} (default the planet id), {@code fallback} (default the texture), {@code atmo} colour,
 * {@code atmo_strength} (default 1 with an atmosphere, else 0), {@code style}, {@code cities},
 * {@code cloud}, {@code seed}, {@code spin} (radians per tick), {@code cloud_map}, {@code bump},
 * {@code aurora} [2], {@code moons} [{radius, orbit, period, phase, incl, texture, bump}] and
 * {@code ring} {tilt, yaw, inner, outer, alpha, color_a, color_b}. Read once, with the galaxy already loaded.
 */
public record PlanetLook(String texture, String fallback, int atmo, float atmoStrength, float style,
                         float cities, float cloud, float seed, float spinSpeed, int cloudMap) {

    /** A moon: the numbers of {@link Moons.Moon} (same defaults, taken from it) plus its surface texture. */
    public record Moon(float radius, float orbit, float period, float phase, float incl, String texture) {}

    /** A ring: tilt and yaw in radians, inner and outer radii in planet radii, opacity and two colours. */
    public record Ring(float tilt, float yaw, float inner, float outer, float alpha, int colA, int colB) {}

    /**
     * Filled once by the static block, only for the planets in Planets.PLANETS.
     */
    private static final Map<String, PlanetLook> LOOKS = new HashMap<>();
    private static final Map<String, List<Moon>> MOONS = new HashMap<>();
    private static final Map<String, Ring> RINGS = new HashMap<>();
    private static final Map<String, float[]> AURORAS = new HashMap<>();
    /** Height-map strength per texture id, planets' and moons' alike. */
    private static final Map<String, Float> BUMPS = new HashMap<>();

    static {
        for (PlanetDef p : Planets.PLANETS) {
            JsonObject j = Planets.lookJson(p.id());
            PlanetLook look = read(p.id(), j, p.atmosphere());
            LOOKS.put(p.id(), look);
            AURORAS.put(p.id(), Galaxy.floats(j, "aurora", 2));
            // Keyed by texture, not planet, so planets and moons sharing a texture share one
            // value; the last one read wins.
            if (j.has("bump")) BUMPS.put(look.texture(), Galaxy.number(j, "bump", 0f));
            // A ring that is not an object is ignored.
            if (j.has("ring") && j.get("ring").isJsonObject()) {
                JsonObject r = j.getAsJsonObject("ring");
                RINGS.put(p.id(), new Ring(Galaxy.number(r, "tilt", 0f), Galaxy.number(r, "yaw", 0f),
                        Galaxy.number(r, "inner", 1.5f), Galaxy.number(r, "outer", 2.5f),
                        Galaxy.number(r, "alpha", 1f), Galaxy.color(r, "color_a", 0xFFFFFF),
                        Galaxy.color(r, "color_b", 0xFFFFFF)));
            }
            // Moons.of reads the same array in the same order, so the positions match the server's.
            List<Moons.Moon> orbits = Moons.of(p.id());
            // A planet without moons never has its moons array read.
            if (orbits.isEmpty()) continue;
            // Indexed by the moons Moons.of returns, so the array must have at least that many
            // entries, or get(i) throws.
            JsonArray arr = j.getAsJsonArray("moons");
            List<Moon> list = new ArrayList<>();
            for (int i = 0; i < orbits.size(); i++) {
                Moons.Moon m = orbits.get(i);
                JsonObject mj = arr.get(i).getAsJsonObject();
                String tex = Galaxy.string(mj, "texture", "moon");
                list.add(new Moon(m.radius(), m.orbit(), m.period(), m.phase(), m.incl(), tex));
                if (mj.has("bump")) BUMPS.put(tex, Galaxy.number(mj, "bump", 0f));
            }
            // Stored as an unmodifiable copy, so callers of moonsOf cannot change it.
            MOONS.put(p.id(), List.copyOf(list));
        }
    }

    private static PlanetLook read(String id, JsonObject j, boolean atmosphere) {
        String texture = Galaxy.string(j, "texture", id);
        // The atmosphere colour defaults to white, 0xFFFFFF.
        return new PlanetLook(texture, Galaxy.string(j, "fallback", texture), Galaxy.color(j, "atmo", 0xFFFFFF),
                Galaxy.number(j, "atmo_strength", atmosphere ? 1f : 0f), Galaxy.number(j, "style", 0f),
                Galaxy.number(j, "cities", 0f), Galaxy.number(j, "cloud", 0f), Galaxy.number(j, "seed", 0f),
                Galaxy.number(j, "spin", 0f), (int) Galaxy.number(j, "cloud_map", 0f));
    }

    /** The look of a planet; an unknown id gets the defaults, never null. */
    public static PlanetLook of(String planetId) {
        PlanetLook look = LOOKS.get(planetId);
        // An unknown id is built afresh on each call, with the id as texture and no atmosphere,
        // and is not cached.
        return look != null ? look : read(planetId, new JsonObject(), false);
    }

    /** The planet's moons, empty when it has none. */
    public static List<Moon> moonsOf(String planetId) {
        return MOONS.getOrDefault(planetId, List.of());
    }

    /** The planet's ring, or null when it has none. */
    public static Ring ringOf(String planetId) {
        return RINGS.get(planetId);
    }

    /** The two aurora parameters of the planet, zeros when absent. */
    public static float[] auroraOf(String planetId) {
        float[] a = AURORAS.get(planetId);
        // A known planet gets its stored array itself, so writes to it change later reads; an
        // unknown one gets a new {0, 0} each time.
        return a != null ? a : new float[2];
    }

    /** Height-map strength of a surface texture; 0 (no height map) when none is given. */
    public static float bumpOf(String textureId) {
        return BUMPS.getOrDefault(textureId, 0f);
    }

    /** Channels of a 0xRRGGBB colour, 0..1. */
    public static float r(int rgb) {
        // For 0x3366CC: r = 0x33 / 255 = 0.2, g = 0x66 / 255 = 0.4, b = 0xCC / 255 = 0.8; bits
        // above the low 24 are masked off.
        return ((rgb >> 16) & 0xFF) / 255f;
    }

    public static float g(int rgb) {
        return ((rgb >> 8) & 0xFF) / 255f;
    }

    public static float bl(int rgb) {
        return (rgb & 0xFF) / 255f;
    }
}
