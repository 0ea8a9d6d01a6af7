package dev.dratalio.compat.dh;

import com.google.gson.JsonObject;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiLevelType;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;

import dev.dratalio.Config;
import dev.dratalio.Dratalio;
import dev.dratalio.compat.DistantHorizons;
import dev.dratalio.space.Galaxy;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;

import net.minecraft.server.level.ServerLevel;

/**
 * Entry point of the Distant Horizons integration, reached only when Distant
 * Horizons is present, via {@link DistantHorizons}.
 */
public final class DhCompat {

    /**
     * The minimum Distant Horizons API major version these events were compiled
     * against. Older builds are refused with one warning in the log.
     */
    public static final int API_MAJOR = 7;

    private DhCompat() {}

    /** The LOD depth buffer DH renders from, or null when it drew nothing. */
    public static DistantHorizons.LodDepth lodDepth() {
        return DhDepth.current();
    }

    public static void init(boolean client) {
        // Checked before any binding so an older DH never sees handlers whose event classes may
        // not exist there.
        int major = DhApi.getApiMajorVersion();
        if (major < API_MAJOR) {
            Dratalio.LOGGER.warn("Dratalio : Distant Horizons {} (API {}) est trop ancien, integration desactivee (API {} ou plus requise : DH 3.1+).",
                    DhApi.getModVersion(), major, API_MAJOR);
            return;
        }

        // Bound on both sides; the handler itself filters to server levels.
        DhApi.events.bind(DhApiLevelLoadEvent.class, new LevelLoadHandler());

        // Client renderers are skipped on a dedicated server, where their client classes must not
        // load.
        if (client) {
            // Each renderer is independent : an API drift in one must not cost
            // the others.
            try { DhFog.register(); }
            catch (LinkageError e) { Dratalio.LOGGER.warn("Dratalio : brouillard de Distant Horizons non adapte (API differente) : {}", e.toString()); }
            // Only LinkageError is caught, so a RuntimeException from one register call still
            // aborts the remaining ones and the success log.
            try { DhCruise.register(); }
            catch (LinkageError e) { Dratalio.LOGGER.warn("Dratalio : rendu de Distant Horizons non coupe en croisiere (API differente) : {}", e.toString()); }
            try { DhDepth.register(); }
            catch (LinkageError e) { Dratalio.LOGGER.warn("Dratalio : profondeur des LOD de Distant Horizons indisponible (API differente) : {}", e.toString()); }
            try { DhClouds.register(); }
            catch (LinkageError e) { Dratalio.LOGGER.warn("Dratalio : nuages de Distant Horizons non filtres (API differente) : {}", e.toString()); }
        }
        Dratalio.LOGGER.info("Dratalio : integration Distant Horizons {} active (API {}.{})",
                DhApi.getModVersion(), major, DhApi.getApiMinorVersion());
    }

    /** Registers Dratalio's LOD generator on server levels that have a palette. */
    private static final class LevelLoadHandler extends DhApiLevelLoadEvent {
        @Override
        public void onLevelLoad(DhApiEventParam<EventParam> input) {
            IDhApiLevelWrapper wrapper = input.value.levelWrapper;
            // Client-side level wrappers are ignored; LOD generation is only overridden where the
            // server generates terrain.
            if (wrapper.getLevelType() != EDhApiLevelType.SERVER_LEVEL) return;
            if (!(wrapper.getWrappedMcObject() instanceof ServerLevel level)) return;
            // The config is read at each level load, so toggling it affects levels loaded
            // afterwards.
            if (!Config.DH_LOD_GENERATOR.get()) return;

            DratalioLodGenerator.Palette palette = paletteFor(level);
            if (palette == null) return;

            try {
                // A rejected override is logged and DH keeps its own generator for that level.
                DhApiResult<Void> result = DhApi.worldGenOverrides.registerWorldGeneratorOverride(
                        wrapper, new DratalioLodGenerator(level, wrapper, palette));
                if (result.success) {
                    Dratalio.LOGGER.info("Dratalio : LOD Distant Horizons de {} generes par Dratalio", level.dimension().location());
                } else {
                    Dratalio.LOGGER.warn("Dratalio : generateur LOD refuse pour {} : {}", level.dimension().location(), result.message);
                }
            } catch (RuntimeException e) {
                Dratalio.LOGGER.warn("Dratalio : generateur LOD impossible pour {}", level.dimension().location(), e);
            }
        }
    }

    /**
     * Maps a dimension to what it is made of. Every star system's space and every
     * island world gets a palette; any other planet returns null and keeps DH's
     * own generator.
     */
    static DratalioLodGenerator.Palette paletteFor(ServerLevel level) {
        // Space dimensions are checked first; a dimension found there never reaches the planet
        // lookup.
        StarSystemDef system = Planets.systemBySpace(level.dimension());
        if (system != null) {
            JsonObject j = Planets.spaceJson(system.id());
            // A missing space JSON falls back to an empty object so every default below applies.
            if (j == null) j = new JsonObject();
            String top = Galaxy.string(j, "top", "dratalio:cendril");
            // Space uses the same block for top and sub, a sub depth of 0 and a probe threshold of
            // -1.0, so columns whose probes all read at or below -1.0 return as pure air.
            return new DratalioLodGenerator.Palette(top, top, Galaxy.string(j, "stone", "dratalio:asteroid_rock"),
                    Galaxy.string(j, "biome", "dratalio:space"), 0, -1.0);
        }
        PlanetDef planet = Planets.byDimension(level.dimension()).orElse(null);
        if (planet == null) return null;
        JsonObject j = Planets.surfaceJson(planet.id());
        if (j == null || !Galaxy.bool(j, "islands", false)) return null;
        // Island worlds get a three-block sub layer and NEGATIVE_INFINITY, which turns the
        // sparse-void shortcut off.
        return new DratalioLodGenerator.Palette(
                Galaxy.string(j, "top", "minecraft:grass_block"),
                Galaxy.string(j, "sub", "minecraft:dirt"),
                Galaxy.string(j, "stone", "minecraft:stone"),
                Galaxy.string(j, "biome", "dratalio:" + planet.id()),
                3, Double.NEGATIVE_INFINITY);
    }
}
