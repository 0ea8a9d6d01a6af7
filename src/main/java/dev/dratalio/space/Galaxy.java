/*
 * Loads the galaxy description from a JSON resource and turns it into one immutable Data record of
 * star systems, planets, obelisks and per-planet JSON sections. load gets the text from read,
 * which tries the mod's own file through the mod list and then the classpath, and passes the
 * parsed root object to parse. parse walks the systems and their nested planets in file order,
 * rejects duplicate ids, and fills lists and maps keyed by planet id or system id. The static
 * helpers read optional fields with defaults; they are public, and Moons also uses number for its
 * moon parameters.
 */
package dev.dratalio.space;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dratalio.Dratalio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;

/** Lit la galaxie depuis {@code dratalio/galaxy.json} (genere par tools/generate_data.py). */
public final class Galaxy {
    /**
     * Path relative to the resource root: read splits it on "/" for the mod-file lookup and
     * prefixes "/" for the classpath lookup.
     */
    public static final String RESOURCE = "dratalio/galaxy.json";

    /**
     * Built only by parse, with every list and map copied immutable. spaces is keyed by system id
     * and the other maps by planet id. looks, biomes, fauna and threat get an entry for every
     * planet, while surfaces and spaces hold only ids whose JSON gave an object.
     */
    public record Data(long seed, List<StarSystemDef> systems, List<PlanetDef> planets,
                       Map<String, JsonObject> looks, Map<String, JsonObject> surfaces,
                       Map<String, JsonObject> spaces, Map<String, List<String>> biomes,
                       List<ObeliskDef> obelisks, Map<String, List<String>> fauna,
                       Map<String, String> threat) {}

    private Galaxy() {}

    static Data load() {
        String text;
        try {
            text = read();
        } catch (IOException e) {
            // Only read failures are wrapped here; malformed JSON or a missing required field
            // fails later in parseString or parse with Gson's or Java's own exception.
            throw new IllegalStateException("Dratalio : impossible de lire " + RESOURCE
                + " (lance python tools/generate_data.py)", e);
        }
        // getAsJsonObject throws if the top-level JSON value is not an object.
        Data data = parse(JsonParser.parseString(text).getAsJsonObject());
        Dratalio.LOGGER.info("Dratalio : galaxie (graine {}) : {} systemes, {} planetes",
            data.seed(), data.systems().size(), data.planets().size());
        return data;
    }

    private static String read() throws IOException {
        ModList list = ModList.get();
        // The null check lets this run with no mod list, falling through to the classpath.
        IModFileInfo info = list != null ? list.getModFileById("dratalio") : null;
        if (info != null) {
            // findResource takes path segments, so the split turns the path into "dratalio" and
            // "galaxy.json".
            Path resource = info.getFile().findResource(RESOURCE.split("/"));
            if (Files.exists(resource)) {
                return Files.readString(resource, StandardCharsets.UTF_8);
            }
        }
        // The leading slash makes the lookup start at the classpath root instead of this class's
        // package; try-with-resources closes the stream.
        try (InputStream in = Galaxy.class.getResourceAsStream("/" + RESOURCE)) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        // Reached when neither source has the file; load turns this into an IllegalStateException.
        throw new IOException(RESOURCE + " introuvable");
    }

    /**
     * The array index i of each system becomes its StarSystemDef index and the system number of
     * each of its planets, so planets point to systems by position. One id set is shared: systems
     * go in as "space_" + id, so a system "x" and a planet "space_x" count as duplicates.
     */
    static Data parse(JsonObject root) {
        List<StarSystemDef> systems = new ArrayList<>();
        List<PlanetDef> planets = new ArrayList<>();
        Map<String, JsonObject> looks = new HashMap<>();
        Map<String, JsonObject> surfaces = new HashMap<>();
        Map<String, JsonObject> spaces = new HashMap<>();
        Map<String, List<String>> biomes = new HashMap<>();
        Map<String, List<String>> fauna = new HashMap<>();
        Map<String, String> threat = new HashMap<>();
        List<ObeliskDef> obelisks = new ArrayList<>();
        Set<String> ids = new HashSet<>();

        // A missing "systems" key makes getAsJsonArray return null, and arr.size() then throws.
        JsonArray arr = root.getAsJsonArray("systems");
        for (int i = 0; i < arr.size(); i++) {
            JsonObject s = arr.get(i).getAsJsonObject();
            String sid = s.get("id").getAsString();
            if (!ids.add("space_" + sid)) {
                throw new IllegalStateException("Systeme en double dans la galaxie : " + sid);
            }
            // id, name and radius are required. A missing galaxy_pos gives Vec3.ZERO. The float
            // arrays always have fixed lengths of 6, 3 and 3, and the other fields have defaults.
            systems.add(new StarSystemDef(i, sid, s.get("name").getAsString(),
                string(s, "star_class", "G"), color(s, "color", 0xFFE2A8), s.get("radius").getAsDouble(),
                bool(s, "procedural", false), vec(s.getAsJsonArray("galaxy_pos")), floats(s, "nebula", 6),
                floats(s, "nebula_dir", 3), floats(s, "galaxy_dir", 3), bool(s, "hidden", false),
                bool(s, "black_hole", false)));
            // A "space" value that is not an object is ignored and not stored.
            if (s.has("space") && s.get("space").isJsonObject()) {
                spaces.put(sid, s.getAsJsonObject("space"));
            }
            for (JsonElement pe : s.getAsJsonArray("planets")) {
                JsonObject p = pe.getAsJsonObject();
                String id = p.get("id").getAsString();
                if (!ids.add(id)) {
                    throw new IllegalStateException("Planete en double dans la galaxie : " + id);
                }
                // Default dimension is "dratalio:" + planet id; ResourceLocation.parse throws on
                // an invalid id.
                var dim = ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(string(p, "dimension", "dratalio:" + id)));
                // name, gravity, atmosphere and radius are required. type defaults to "planete", a
                // missing pos gives Vec3.ZERO, and hazards or resources that are not arrays become
                // empty lists.
                planets.add(new PlanetDef(id, p.get("name").getAsString(), string(p, "type", "planete"), i, dim,
                    p.get("gravity").getAsDouble(), p.get("atmosphere").getAsBoolean(), p.get("radius").getAsDouble(),
                    vec(p.getAsJsonArray("pos")), strings(p, "hazards"), strings(p, "resources")));
                // A planet with no look still gets an empty object, so lookJson returns non-null
                // for every known planet id.
                looks.put(id, p.has("look") ? p.getAsJsonObject("look") : new JsonObject());
                if (p.has("surface") && p.get("surface").isJsonObject()) {
                    surfaces.put(id, p.getAsJsonObject("surface"));
                }
                List<String> bl = new ArrayList<>();
                if (p.has("biomes") && p.get("biomes").isJsonArray()) {
                    for (JsonElement be : p.getAsJsonArray("biomes")) {
                        JsonObject bo = be.getAsJsonObject();
                        // Biomes flagged "edge" are dropped; a missing or non-array "biomes"
                        // leaves the list empty, and that empty list is still stored.
                        if (!bool(bo, "edge", false)) {
                            bl.add(bo.get("id").getAsString());
                        }
                    }
                }
                biomes.put(id, List.copyOf(bl));
                fauna.put(id, strings(p, "fauna"));
                threat.put(id, string(p, "threat", "normal"));
                if (p.has("obelisk") && p.get("obelisk").isJsonObject()) {
                    JsonObject o = p.getAsJsonObject("obelisk");
                    // index, x and z are all required integers once an obelisk object is present.
                    obelisks.add(new ObeliskDef(id, o.get("index").getAsInt(), o.get("x").getAsInt(), o.get("z").getAsInt()));
                }
            }
        }
        // Only an empty system list is rejected; a galaxy whose systems have no planets passes.
        if (systems.isEmpty()) {
            throw new IllegalStateException("Galaxie vide : " + RESOURCE);
        }
        long seed = root.has("seed") ? root.get("seed").getAsLong() : 0L;
        // Sorting by index makes the final obelisk order follow index, not file order; List.sort
        // is stable, so equal indexes keep file order.
        obelisks.sort(Comparator.comparingInt(ObeliskDef::index));
        return new Data(seed, List.copyOf(systems), List.copyOf(planets), Map.copyOf(looks),
            Map.copyOf(surfaces), Map.copyOf(spaces), Map.copyOf(biomes), List.copyOf(obelisks),
            Map.copyOf(fauna), Map.copyOf(threat));
    }

    public static String string(JsonObject o, String key, String def) {
        JsonElement e = o.get(key);
        // A missing key and an explicit JSON null both give the default; number and bool follow
        // the same rule.
        return e != null && !e.isJsonNull() ? e.getAsString() : def;
    }

    public static float number(JsonObject o, String key, float def) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() ? e.getAsFloat() : def;
    }

    public static boolean bool(JsonObject o, String key, boolean def) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() ? e.getAsBoolean() : def;
    }

    /** Couleur acceptee en "#RRGGBB" ou en 0xRRGGBB entier. */
    public static int color(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return def;
        }
        // A numeric color is returned unmasked, so any bits above 24 are kept.
        if (e.getAsJsonPrimitive().isNumber()) {
            return e.getAsInt();
        }
        String s = e.getAsString().trim();
        if (s.startsWith("#")) {
            s = s.substring(1);
        }
        // The string form accepts hex with or without "#", keeping only the low 24 bits, e.g.
        // "#FFE2A8" gives 0xFFE2A8 and "1FFE2A8" also gives 0xFFE2A8.
        return Integer.parseInt(s, 16) & 0xFFFFFF;
    }

    public static float[] floats(JsonObject o, String key, int n) {
        // The result always has length n: with n = 3 and [1, 2] it is [1, 2, 0]; extra elements
        // are ignored, and a missing or non-array value gives all zeros.
        float[] out = new float[n];
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < Math.min(n, a.size()); i++) {
                out[i] = a.get(i).getAsFloat();
            }
        }
        return out;
    }

    public static List<String> strings(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing key or a non-array value gives an empty immutable list; the result is always
        // immutable.
        if (e == null || !e.isJsonArray()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (JsonElement v : e.getAsJsonArray()) {
            out.add(v.getAsString());
        }
        return List.copyOf(out);
    }

    private static Vec3 vec(JsonArray a) {
        // A null array or one with fewer than three elements gives Vec3.ZERO; extra elements are
        // ignored.
        return a == null || a.size() < 3
            ? Vec3.ZERO
            : new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }
}
