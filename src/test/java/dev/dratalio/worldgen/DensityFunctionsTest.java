/*
 * Decodes every object typed in the dratalio namespace found anywhere in the shipped noise
 * settings JSON. Each is decoded through the codec of the type registered under its "type" id,
 * then sampled at block points. Every sample goes through at(), which also fails when a value
 * leaves the function's own minValue..maxValue range, so every test checks declared bounds too.
 * Example.load() runs once before all tests, ahead of any registry lookup.
 */
package dev.dratalio.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.dratalio.example.Example;
import dev.dratalio.flight.Cruise;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunction.SinglePointContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The density functions of the shipped noise settings, decoded through their registered types. */
class DensityFunctionsTest {
    @BeforeAll
    static void load() {
        Example.load();
    }

    static DataResult<DensityFunction> decode(JsonObject json) {
        // Looks the type up by the object's "type" id and parses the whole object with its codec.
        // The registry holds codecs of subtypes, so map widens the result to DensityFunction.
        // Errors stay in the DataResult for the caller to check or throw.
        return BuiltInRegistries.DENSITY_FUNCTION_TYPE.get(ResourceLocation.parse(json.get("type").getAsString()))
            .codec().parse(JsonOps.INSTANCE, json).map(f -> (DensityFunction) f);
    }

    /** Every dratalio function of data/dratalio/worldgen/noise_settings/<name>.json, in file order. */
    static List<DensityFunction> functions(String name) {
        String path = "/data/dratalio/worldgen/noise_settings/" + name + ".json";
        List<DensityFunction> out = new ArrayList<>();
        // A missing resource makes getResourceAsStream return null, and the reader then throws
        // NullPointerException instead of the IllegalStateException below.
        try (var in = new InputStreamReader(DensityFunctionsTest.class.getResourceAsStream(path), StandardCharsets.UTF_8)) {
            collect(JsonParser.parseReader(in), out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(path, e);
        }
        return out;
    }

    /**
     * Walks depth first and adds an object before anything nested in it, so a dratalio function
     * holding another is listed first and the inner one is also decoded on its own. Arrays recurse
     * per element, and plain values stop at the object check.
     */
    static void collect(JsonElement json, List<DensityFunction> out) {
        if (json.isJsonArray()) json.getAsJsonArray().forEach(e -> collect(e, out));
        if (!json.isJsonObject()) return;
        JsonObject o = json.getAsJsonObject();
        if (o.has("type") && o.get("type").getAsString().startsWith("dratalio:")) out.add(decode(o).getOrThrow());
        o.entrySet().forEach(e -> collect(e.getValue(), out));
    }

    static double at(DensityFunction f, double x, double y, double z) {
        // The int casts truncate toward zero, so x = -2.7 samples block -2 and x = 2.7 samples
        // block 2.
        double v = f.compute(new SinglePointContext((int) x, (int) y, (int) z));
        assertTrue(v >= f.minValue() && v <= f.maxValue(), () -> f + " = " + v + " outside its bounds");
        return v;
    }

    @Test
    void spaceSettingsCarveTheCruiseLaneAndEverySystemsStarAndPlanets() {
        for (StarSystemDef system : Planets.SYSTEMS) {
            List<DensityFunction> fs = functions("space_" + system.id());
            CruiseLane lane = (CruiseLane) fs.stream().filter(f -> f instanceof CruiseLane).findFirst().orElseThrow();
            PlanetClearance clear = (PlanetClearance) fs.stream().filter(f -> f instanceof PlanetClearance).findFirst().orElseThrow();

            // Samples the origin, the blocks either side of LANE_X - SLOT_RADIUS, and LANE_X
            // itself. The expected value comes from Cruise.inLane, so the lane density must agree
            // with it at that edge: -1 inside, 1e6 outside.
            for (int x : new int[] {0, Cruise.LANE_X - Cruise.SLOT_RADIUS - 1, Cruise.LANE_X - Cruise.SLOT_RADIUS, Cruise.LANE_X}) {
                assertEquals(Cruise.inLane(system.spaceDimension(), x) ? -1 : 1e6, at(lane, x, 64, 0), system.id() + " lane at x " + x);
            }
            // One block short of 1.6 star radii along z from the origin must still be cleared.
            assertEquals(-1, at(clear, 0, 0, system.starRadius() * 1.6 - 1), system.id() + " star");
            assertEquals(1e6, at(clear, 0, 900, 500_000), system.id() + " open space");
            for (PlanetDef p : Planets.inSystem(system.index())) {
                // The cleared zone reaches 48 blocks past the entry radius. With an entry radius
                // of 100, r is 148, so 147 above the centre gives -1 and 149 gives 1e6.
                double r = p.entryRadius() + 48;
                assertEquals(-1, at(clear, p.spacePos().x, p.spacePos().y, p.spacePos().z), p.id());
                assertEquals(-1, at(clear, p.spacePos().x, p.spacePos().y + r - 1, p.spacePos().z), p.id() + " inside the margin");
                assertEquals(1e6, at(clear, p.spacePos().x, p.spacePos().y + r + 1, p.spacePos().z), p.id() + " past the margin");
            }
        }
    }

    @Test
    void planetSettingsSinkCratersRaiseVolcanoesAndPatchDunes() {
        List<DensityFunction> craters = functions("craters");
        // Relies on collect's file order: the crater function must come before the volcano one in
        // craters.json.
        CellFeatures crater = (CellFeatures) craters.get(0);
        CellFeatures volcano = (CellFeatures) craters.get(1);
        assertEquals(CellFeatures.Shape.CRATER, crater.shape());
        assertEquals(CellFeatures.Shape.VOLCANO, volcano.shape());
        Dunes dunes = (Dunes) functions("dunes").get(0);

        // Extremes start at 0, so volcanoMin >= 0 holds only if no sample is negative, and
        // craterMax > 0 needs a positive sample.
        double craterMin = 0, craterMax = 0, volcanoMin = 0, volcanoMax = 0, dunesMax = 0;
        int bare = 0;
        // A 1000 by 1000 grid at y 0, one sample every 12 blocks from -6000 to 5988 on both axes.
        for (int x = -6000; x < 6000; x += 12) {
            for (int z = -6000; z < 6000; z += 12) {
                double c = at(crater, x, 0, z);
                double v = at(volcano, x, 0, z);
                double d = at(dunes, x, 0, z);
                craterMin = Math.min(craterMin, c);
                craterMax = Math.max(craterMax, c);
                volcanoMin = Math.min(volcanoMin, v);
                volcanoMax = Math.max(volcanoMax, v);
                dunesMax = Math.max(dunesMax, d);
                if (d == 0) bare++;
            }
        }
        assertTrue(craterMin < -5 && -craterMin > craterMax && craterMax > 0,
            "a crater is a deep bowl inside a lower rim: " + craterMin + " .. " + craterMax);
        assertTrue(volcanoMin >= 0 && volcanoMax > 20, "volcanoes only rise: " + volcanoMin + " .. " + volcanoMax);
        assertTrue(bare > 0 && dunesMax > 5, "dune fields between bare ground: " + bare + " bare, crest " + dunesMax);
    }

    @Test
    void codecsRefuseOutOfRangeFieldsAndAnUnknownSystemClearsNothing() {
        String cells = "{\"type\":\"dratalio:cells\",\"shape\":\"%s\",\"seed\":1,\"cell_size\":%d,\"chance\":0.5,"
            + "\"radius_min\":4,\"radius_max\":8,\"height\":10}";
        // A valid mesa baseline decodes, so each failure below comes from the one field changed.
        assertTrue(decode(JsonParser.parseString(String.format(cells, "mesa", 64)).getAsJsonObject()).isSuccess());
        assertTrue(decode(JsonParser.parseString(String.format(cells, "mesa", 4)).getAsJsonObject()).isError(), "cell_size below 8");
        assertTrue(decode(JsonParser.parseString(String.format(cells, "pyramid", 64)).getAsJsonObject()).isError(), "unknown shape");
        assertTrue(decode(JsonParser.parseString("{\"type\":\"dratalio:dunes\",\"seed\":1,\"wavelength\":48,\"height\":18,"
            + "\"angle\":0,\"warp\":0,\"coverage\":1.5,\"mask_scale\":900}").getAsJsonObject()).isError(), "coverage above 1");

        // A system id with no definition still decodes, and it must give 1e6 everywhere, the same
        // value as open space.
        DensityFunction nowhere = decode(JsonParser.parseString("{\"type\":\"dratalio:planet_clearance\",\"system\":\"nowhere\"}")
            .getAsJsonObject()).getOrThrow();
        assertEquals(1e6, at(nowhere, 0, 0, 0));
    }
}
