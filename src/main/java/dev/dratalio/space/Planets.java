/*
 * Static registry built once, on first use of this class, from Galaxy.load; every field derives
 * from that single Data. It adds lookups by planet dimension, by system space dimension, by system
 * index and by obelisk planet, and passes through the per-id JSON sections, biomes, fauna and
 * threat. Any exception while loading or indexing fails the class initialisation, so later uses of
 * Planets also throw.
 */
package dev.dratalio.space;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Registre des planetes, des systemes et de la galaxie (donnees : dratalio/galaxy.json). */
public final class Planets {
    /**
     * Static fields initialise in text order, so DATA must stay above SYSTEMS, PLANETS, SEED, the
     * static block and OBELISKS; below them they would read null.
     */
    private static final Galaxy.Data DATA = Galaxy.load();

    public static final List<StarSystemDef> SYSTEMS = DATA.systems();
    public static final List<PlanetDef> PLANETS = DATA.planets();
    /** Graine de la galaxie. */
    public static final long SEED = DATA.seed();

    private static final Map<ResourceKey<Level>, PlanetDef> BY_DIMENSION;
    private static final Map<ResourceKey<Level>, StarSystemDef> BY_SPACE;
    private static final List<List<PlanetDef>> BY_SYSTEM;

    static {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two planets
        // resolving to the same dimension, e.g. one's explicit "dimension" matching another's
        // default, fail initialisation.
        BY_DIMENSION = Map.copyOf(PLANETS.stream()
            .collect(Collectors.toMap(PlanetDef::dimension, p -> p)));
        // The same duplicate rule applies to system space dimensions.
        BY_SPACE = Map.copyOf(SYSTEMS.stream()
            .collect(Collectors.toMap(StarSystemDef::spaceDimension, s -> s)));
        // Position in BY_SYSTEM equals the system index because parse assigns indexes from array
        // positions; each inner list keeps the planets' file order.
        BY_SYSTEM = SYSTEMS.stream()
            .map(s -> PLANETS.stream().filter(p -> p.system() == s.index()).toList())
            .toList();
    }

    public static Optional<PlanetDef> byDimension(ResourceKey<Level> dim) {
        // A dimension that is not a planet gives an empty Optional.
        return Optional.ofNullable(BY_DIMENSION.get(dim));
    }

    public static Optional<PlanetDef> byId(String id) {
        // Linear scan; parse already guarantees planet ids are unique.
        return PLANETS.stream().filter(p -> p.id().equals(id)).findFirst();
    }

    public static Optional<StarSystemDef> systemById(String id) {
        return SYSTEMS.stream().filter(s -> s.id().equals(id)).findFirst();
    }

    public static StarSystemDef systemBySpace(ResourceKey<Level> dim) {
        // Returns null, not an Optional, for a dimension that is no system's space.
        return BY_SPACE.get(dim);
    }

    public static List<PlanetDef> inSystem(int system) {
        // An out-of-range index, including a negative one, gives an empty list instead of
        // throwing.
        return system >= 0 && system < BY_SYSTEM.size() ? BY_SYSTEM.get(system) : List.of();
    }

    /** Parametres visuels de la planete tels que decrits dans la galaxie. */
    public static JsonObject lookJson(String planetId) {
        // Null for an unknown id; for a known planet it is never null but may be an empty object.
        return DATA.looks().get(planetId);
    }

    /** Surface de la planete, si definie. */
    public static JsonObject surfaceJson(String planetId) {
        // Null unless the planet's JSON gave an object for "surface".
        return DATA.surfaces().get(planetId);
    }

    /** Parametres du systeme tels que decrits dans la galaxie, si definis. */
    public static JsonObject spaceJson(String systemId) {
        return DATA.spaces().get(systemId);
    }

    // ------------------------------------------------------------- obelisques

    public static final List<ObeliskDef> OBELISKS = DATA.obelisks();

    /**
     * Keys cannot collide here: each planet yields at most one obelisk and planet ids are unique.
     */
    private static final Map<String, ObeliskDef> OBELISK_BY_PLANET = Map.copyOf(OBELISKS.stream()
        .collect(Collectors.toMap(ObeliskDef::planet, o -> o)));

    public static ObeliskDef obelisk(String planetId) {
        // Null when the planet has no obelisk.
        return OBELISK_BY_PLANET.get(planetId);
    }

    /** L'obelisque de cette dimension, si c'est une planete qui en a un. */
    public static ObeliskDef obeliskIn(ResourceKey<Level> dim) {
        PlanetDef p = BY_DIMENSION.get(dim);
        // Null both for a non-planet dimension and for a planet without an obelisk.
        return p == null ? null : OBELISK_BY_PLANET.get(p.id());
    }

    // -------------------------------------------------------------- biomes/faune

    /** Biomes naturels de la planete, biomes de bordure (edge) exclus. */
    public static List<String> biomes(String planetId) {
        return DATA.biomes().getOrDefault(planetId, List.of());
    }

    public static List<String> fauna(String planetId) {
        return DATA.fauna().getOrDefault(planetId, List.of());
    }

    public static String threat(String planetId) {
        // Unknown ids fall back to "normal", the same default parse gives a planet without
        // "threat".
        return DATA.threat().getOrDefault(planetId, "normal");
    }

    private Planets() {}
}
