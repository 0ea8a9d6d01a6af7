/*
 * Builds the codex entries once, when the class loads, as an immutable ordered list, then builds
 * lookup tables from that list and answers read-only queries. build() adds entries group by group.
 * It draws on the star system, planet, hazard, obelisk key and print recipe definitions, and on
 * the item-id lists declared above it. The helper factories text, exotic and module, and the fact
 * builders item, planet, system, hazard, mob, items and facts, keep the entries consistent. The
 * static block then walks the finished list once to fill the id index, the item index and the two
 * fact sets. Callers decide visibility by passing the set of facts a player holds to
 * Entry.unlocked.
 */
package dev.dratalio.codex;

import com.google.gson.JsonObject;

import dev.dratalio.print.PrintRecipes;
import dev.dratalio.relic.Obelisks;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

/**
 * The codex content: a short starter guide followed by entries for planets, hazards, resources,
 * equipment, creatures and relics.
 *
 * <p>An entry is either <b>text</b> or tied to game data (a planet's icon is read from its surface
 * json). Every entry declares the <b>facts</b> that unlock it — items, planets/systems, hazards,
 * milestone flags — and any one of them reveals it.
 */
public final class CodexEntries {
    /**
     * These are bare milestone facts with no tag prefix, unlike the output of the fact
     * constructors below. They are mixed straight into unlock lists such as guide.step2,
     * resource.asteroids and equipment.ship_bunk.
     */
    public static final String SPACE = "space";
    public static final String CAVERN = "cavern";

    /**
     * Each category holds the id used to build its translation key and the item id used as its
     * icon. Entries point to their category, and inCategory filters on it.
     */
    public enum Category {
        GUIDE("guide", "dratalio:codex"),
        PLANETS("planets", "minecraft:ender_eye"),
        HAZARDS("hazards", "dratalio:space_suit_helmet"),
        RESOURCES("resources", "dratalio:feramium_ingot"),
        EQUIPMENT("equipment", "dratalio:launch_rocket"),
        FAUNA("fauna", "dratalio:sandworm_tooth"),
        RELICS("relics", "dratalio:interdimensional_key_1");

        public final String id;
        public final String icon;

        Category(String id, String icon) {
            this.id = id;
            this.icon = icon;
        }

        /**
         * FAUNA, for example, resolves to the key "codex.dratalio.category.fauna".
         */
        public Component label() {
            return Component.translatable("codex.dratalio.category." + id);
        }
    }

    /** The kind of content an entry presents. */
    public enum Kind { TEXT, SYSTEM, PLANET, HAZARD, RESOURCE, KEYS }

    /**
     * @param unlock  unlock facts — items ({@code item:id}), planets/systems ({@code planet:id},
     *                {@code system:id}), milestones. Any one fact reveals the entry (empty = shown
     *                from the start).
     * @param recipes recipes the entry documents.
     * @param items   items belonging to the entry ({@link CodexEntries#forItem}).
     */
    public record Entry(String id, Category category, Kind kind, String ref, String icon,
                        List<String> unlock, List<String> recipes, List<String> items) {
        /**
         * Matches exact strings, so a fact must carry the same tag the entry was built with:
         * "item:dratalio:frimase" matches, but "dratalio:frimase" does not. The loop walks the
         * unlock list in order and stops at the first fact found in the set.
         */
        public boolean unlocked(Set<String> facts) {
            if (unlock.isEmpty()) return true;
            for (String f : unlock) if (facts.contains(f)) return true;
            return false;
        }

        /**
         * For the entry "guide.welcome" this gives "codex.dratalio.guide.welcome".
         */
        public String key() {
            return "codex.dratalio." + id;
        }
    }

    // --- fact constructors ---

    public static String item(String item) {
        // Each constructor only prepends a fixed tag, so facts from different sources stay
        // distinct even when they share a name, for example "planet:cryos" and "system:cryos".
        return "item:" + item;
    }

    public static String planet(String planet) {
        return "planet:" + planet;
    }

    public static String system(String system) {
        return "system:" + system;
    }

    public static String hazard(String hazard) {
        return "hazard:" + hazard;
    }

    public static String mob(String mob) {
        return "mob:" + mob;
    }

    /**
     * Order matters here. build() makes one fauna entry per name in this order, and the item index
     * keeps the first entry for each item. So "dratalio:sandworm_tooth", which both sandworms
     * list, resolves to fauna.sandworm.
     */
    public static final List<String> CREATURES = List.of(
            "marchapod", "translucent_angel", "lumineause", "abyssal_lantern", "voilance",
            "strisantine", "veceri", "garoulou", "sliaplasme", "longtong", "machepierre",
            "sandworm", "colossal_sandworm");

    /**
     * NS is a compile-time constant string, so it is usable even from fields initialised before
     * it. The lists below are not constants, so they must stay above ALL: build() reads them while
     * ALL is being initialised.
     */
    private static final String NS = "dratalio:";
    /**
     * Each resource group lists its ore block first, then its intermediate and refined items. The
     * same list serves as an entry's items and, through items(), as its unlock facts.
     */
    private static final List<String> FERAMIUM = ids("feramium_ore", "raw_feramium", "feramium_ingot");
    private static final List<String> FRIMASE = ids("frimase_ore", "frimase");
    private static final List<String> BRASILLE = ids("brasille_ore", "brasille");
    private static final List<String> NEUTRON_MATTER = ids("neutron_matter_ore", "raw_neutron_matter", "neutron_matter_ingot");
    private static final List<String> ORICHALCUM = ids("orichalcum_ore", "raw_orichalcum", "orichalcum_ingot");
    private static final List<String> CALMET = ids("calmet_ore", "calmet_shard");
    private static final List<String> ARCENIEL = ids("arceniel_ore", "arceniel_shard");
    private static final List<String> DENSUS = ids("densus_ore", "raw_densus", "densus_ingot");
    // upgraded suit pieces
    private static final List<String> SUIT_UP = ids(
            "arceniel_suit_helmet", "arceniel_suit_chestplate", "arceniel_suit_leggings", "arceniel_suit_boots",
            "densus_suit_helmet", "densus_suit_chestplate", "densus_suit_leggings", "densus_suit_boots");
    private static final List<String> ADV_TOOLS = ids("arceniel_pickaxe", "densus_drill");
    private static final List<String> ADV_WEAPONS = ids("plasma_blade", "photon_rifle", "gravity_hammer");
    private static final List<String> SUIT = ids("space_suit_helmet", "space_suit_chestplate",
            "space_suit_leggings", "space_suit_boots");

    /**
     * Prefixes each bare name with NS, so "feramium_ore" becomes "dratalio:feramium_ore"; the
     * result is an unmodifiable list.
     */
    private static List<String> ids(String... names) {
        return java.util.Arrays.stream(names).map(n -> NS + n).toList();
    }

    /** Resource id → its items. */
    public static final Map<String, List<String>> RESOURCE_ITEMS = Map.of(
            "feramium", FERAMIUM, "frimase", FRIMASE, "brasille", BRASILLE,
            "neutron_matter", NEUTRON_MATTER, "orichalcum", ORICHALCUM,
            "calmet", CALMET, "arceniel", ARCENIEL, "densus", DENSUS);

    /**
     * Static fields initialise in textual order, so build() runs before the maps and sets below
     * exist. build() must not touch them; the static block fills them afterwards.
     */
    private static final List<Entry> ALL = build();
    /**
     * Maps entry id to entry. put replaces any earlier value, so if two entries shared an id, byId
     * would reach only the later one.
     */
    private static final java.util.Map<String, Entry> BY_ID = new java.util.HashMap<>();
    /**
     * Maps an item id to the first entry, in build order, whose items list contains it.
     */
    private static final java.util.Map<String, Entry> BY_ITEM = new java.util.HashMap<>();
    /**
     * Both sets keep insertion order and drop duplicates. ALL_FACTS records each unlock fact once,
     * in the order it first appears. TRACKED_ITEMS holds the item ids behind the "item:" facts
     * among them.
     */
    private static final java.util.Set<String> TRACKED_ITEMS = new java.util.LinkedHashSet<>();
    private static final java.util.Set<String> ALL_FACTS = new java.util.LinkedHashSet<>();
    static {
        // A single pass in build order. This order decides which entry wins in BY_ITEM and the
        // iteration order of both fact sets.
        for (Entry e : ALL) {
            BY_ID.put(e.id(), e);
            // putIfAbsent keeps the earliest entry in build order for an item;
            // "dratalio:jump_terminal" appears in several entries' items, and forItem returns the
            // first one added (guide.ship). Reordering build() changes which entry an item opens.
            for (String i : e.items()) BY_ITEM.putIfAbsent(i, e);
            // Every unlock fact is recorded here, bare milestones included.
            for (String f : e.unlock()) {
                ALL_FACTS.add(f);
                // Strips the five-character "item:" prefix, so "item:dratalio:frimase" is tracked
                // as "dratalio:frimase". Other facts (planet:, system:, bare milestones) land
                // only in ALL_FACTS.
                if (f.startsWith("item:")) TRACKED_ITEMS.add(f.substring(5));
            }
        }
    }

    /**
     * The class holds only static data, so it is never instantiated.
     */
    private CodexEntries() {
    }

    /**
     * Adds entries in a fixed order: the starter guide, then planets, hazards, resources, exotic
     * finds, equipment, fauna and relics; inCategory keeps this order within each category.
     * Entries made through text() have Kind.TEXT and an empty ref. Entries built with new Entry
     * set their own kind, and a ref that names the system, planet, hazard or resource they
     * present.
     */
    private static List<Entry> build() {
        List<Entry> out = new ArrayList<>();

        // --- the short starter guide ---
        out.add(text("guide.welcome", Category.GUIDE, "dratalio:codex", facts(), List.of("dratalio:codex"), List.of("dratalio:codex")));
        out.add(text("guide.travel", Category.GUIDE, "dratalio:launch_rocket", facts(), List.of(), List.of()));
        out.add(text("guide.step1", Category.GUIDE, "dratalio:space_suit_helmet", facts(), List.of(), List.of()));
        // facts() concatenates its arguments. This step unlocks on the "space" milestone, any
        // feramium item, or wassonite; holding raw feramium alone is enough, because
        // "item:dratalio:raw_feramium" is in the list.
        out.add(text("guide.step2", Category.GUIDE, "dratalio:raw_feramium",
                facts(List.of(SPACE), items(FERAMIUM), items(List.of("dratalio:wassonite"))), List.of(), List.of()));
        // Steps 3 to 6 each chain to the previous step's material. The earlier resource, this
        // step's module, or reaching the matching planet (where one is listed) unlocks the entry.
        out.add(text("guide.step3", Category.GUIDE, "dratalio:frimase",
                facts(items(FERAMIUM), List.of(item("dratalio:module_isotherm"), planet("cryos"))), List.of(), List.of()));
        out.add(text("guide.step4", Category.GUIDE, "dratalio:brasille",
                facts(items(FRIMASE), List.of(item("dratalio:module_thermal"), planet("ignis"))), List.of(), List.of()));
        out.add(text("guide.step5", Category.GUIDE, "dratalio:jump_navigator",
                facts(items(BRASILLE), List.of(item("dratalio:jump_navigator"), item("dratalio:jump_cell"))), List.of(), List.of()));
        out.add(text("guide.step6", Category.GUIDE, "dratalio:neutron_matter_ingot",
                facts(items(NEUTRON_MATTER), List.of(item("dratalio:module_filter"))), List.of(), List.of()));
        // This unlock list is written out directly rather than built through facts(); text()
        // copies it either way.
        out.add(text("guide.ship", Category.GUIDE, "dratalio:jump_terminal",
                List.of(item("dratalio:jump_navigator"), item("dratalio:jump_cell"), item("dratalio:jump_terminal")),
                List.of(), List.of("dratalio:jump_terminal")));
        out.add(text("guide.caverns", Category.GUIDE, "dratalio:arceniel_shard",
                facts(items(NEUTRON_MATTER), List.of(item("dratalio:module_filter"), CAVERN), items(ARCENIEL),
                        List.of(item("dratalio:matter_printer"))),
                List.of(), List.of()));
        // keyItems and keyFacts are built in parallel and reused: keyItems become the items of
        // relics.keys, and keyFacts gate step 7, the obelisks, the keys, the locator and the
        // quantum key.
        List<String> keyItems = new ArrayList<>();
        List<String> keyFacts = new ArrayList<>();
        // i runs from 1 through KEY_COUNT inclusive. Both lists stay empty if KEY_COUNT is below
        // 1.
        for (int i = 1; i <= Obelisks.KEY_COUNT; i++) {
            keyItems.add(Obelisks.keyId(i));
            keyFacts.add(Obelisks.keyFact(i));
        }
        // one fact per obelisk
        List<String> obeliskFacts = Planets.OBELISKS.stream()
                .map(o -> Obelisks.obeliskFact(o.planet())).toList();
        // Step 7 opens on any key fact or any obelisk fact. Obelisks supplies both kinds as
        // finished strings, so they are not passed through item().
        out.add(text("guide.step7", Category.GUIDE, "dratalio:interdimensional_key_1",
                facts(keyFacts, obeliskFacts), List.of(), List.of()));
        // Only procedural systems contribute here, each as a "system:<id>" fact. guide.galaxy also
        // unlocks on the filter module, whatever the system list holds.
        List<String> procedural = Planets.SYSTEMS.stream().filter(StarSystemDef::procedural).map(s -> system(s.id())).toList();
        out.add(text("guide.galaxy", Category.GUIDE, "dratalio:wassonite",
                facts(List.of(item("dratalio:module_filter")), procedural), List.of(), List.of()));

        // --- planets ---
        for (StarSystemDef s : Planets.SYSTEMS) {
            if (s.hidden()) continue; // hidden systems get no entry here
            // A system entry gets the id "system.<id>" and unlocks on "system:<id>". Each of its
            // planets below gets "planet.<id>" and unlocks on "planet:<id>". In both cases the ref
            // is the bare id.
            String sys = "system." + s.id();
            out.add(new Entry(sys, Category.PLANETS, Kind.SYSTEM, s.id(), "minecraft:nether_star",
                    List.of(system(s.id())), List.of(), List.of()));
            // Planets are looked up by the system's index, not its id. They are added right after
            // their system, so in build order each system is followed by its planets.
            for (PlanetDef p : Planets.inSystem(s.index())) {
                out.add(new Entry("planet." + p.id(), Category.PLANETS, Kind.PLANET, p.id(),
                        planetIcon(p), List.of(planet(p.id())), List.of(), List.of()));
            }
        }

        // --- hazards ---
        for (dev.dratalio.gameplay.Hazard h : dev.dratalio.gameplay.Hazard.values()) {
            // A hazard without a module gets an empty unlock list. Its entry therefore shows from
            // the start, with the suit helmet as its icon.
            if (h.module == null) {
                out.add(new Entry("hazard." + h.id, Category.HAZARDS, Kind.HAZARD, h.id,
                        "dratalio:space_suit_helmet", List.of(), List.of(), List.of()));
            } else {
                // The module item id comes from the hazard's module name, e.g. module "filter"
                // gives "dratalio:module_filter"; encountering the hazard or holding the module
                // unlocks the entry.
                String module = "dratalio:module_" + h.module;
                out.add(new Entry("hazard." + h.id, Category.HAZARDS, Kind.HAZARD, h.id, module,
                        List.of(hazard(h.id), item(module)), List.of(), List.of()));
            }
        }

        // --- resources ---
        out.add(new Entry("resource.feramium", Category.RESOURCES, Kind.RESOURCE, "feramium",
                "dratalio:feramium_ingot", items(FERAMIUM),
                List.of("dratalio:feramium_ingot_smelting", "dratalio:feramium_ingot_from_ore_smelting"), FERAMIUM));
        // In each Kind.RESOURCE entry, the ref is the resource id, which is also a key of
        // RESOURCE_ITEMS. The group list is both the entry's items and, through items(), its
        // unlock facts, so finding any ore or ingot of that group reveals the entry.
        out.add(new Entry("resource.frimase", Category.RESOURCES, Kind.RESOURCE, "frimase", "dratalio:frimase",
                items(FRIMASE), List.of("dratalio:frimase_from_ore_smelting"), FRIMASE));
        out.add(new Entry("resource.brasille", Category.RESOURCES, Kind.RESOURCE, "brasille", "dratalio:brasille",
                items(BRASILLE), List.of("dratalio:brasille_from_ore_smelting"), BRASILLE));
        out.add(new Entry("resource.neutron_matter", Category.RESOURCES, Kind.RESOURCE, "neutron_matter",
                "dratalio:neutron_matter_ingot", items(NEUTRON_MATTER),
                List.of("dratalio:neutron_matter_ingot_blasting"), NEUTRON_MATTER));
        out.add(new Entry("resource.orichalcum", Category.RESOURCES, Kind.RESOURCE, "orichalcum",
                "dratalio:orichalcum_ingot", items(ORICHALCUM),
                List.of("dratalio:orichalcum_ingot_smelting", "dratalio:orichalcum_ingot_from_ore_smelting"), ORICHALCUM));
        out.add(new Entry("resource.calmet", Category.RESOURCES, Kind.RESOURCE, "calmet", "dratalio:calmet_shard",
                items(CALMET), List.of("dratalio:calmet_from_ore_smelting"), CALMET));
        // resource.caverns is a text entry with no items, so the item index never points to it. It
        // unlocks on the cavern milestone or on any arceniel or densus item.
        out.add(text("resource.caverns", Category.RESOURCES, "dratalio:arceniel_ore",
                facts(List.of(CAVERN), items(ARCENIEL), items(DENSUS)), List.of(), List.of()));
        // Of the resource entries, only arceniel also unlocks on the cavern milestone. Its recipe
        // list mixes a plain recipe id with "print:" ids.
        out.add(new Entry("resource.arceniel", Category.RESOURCES, Kind.RESOURCE, "arceniel",
                "dratalio:arceniel_shard", facts(List.of(CAVERN), items(ARCENIEL)),
                List.of("dratalio:matter_printer", "print:arceniel_pickaxe", "print:arceniel_suit_chestplate"), ARCENIEL));
        out.add(new Entry("resource.densus", Category.RESOURCES, Kind.RESOURCE, "densus",
                "dratalio:densus_ingot", items(DENSUS),
                List.of("dratalio:densus_ingot_blasting", "print:densus_drill", "print:gravity_hammer",
                "print:gravitic_generator", "print:densus_suit_chestplate"), DENSUS));
        // Single-item resources unlock on that one item, and list it as their only item so the
        // item index leads to them.
        out.add(text("resource.wassonite", Category.RESOURCES, "dratalio:wassonite",
                List.of(item("dratalio:wassonite")), List.of(), List.of("dratalio:wassonite")));
        out.add(text("resource.amorphous_ice", Category.RESOURCES, "dratalio:amorphous_ice",
                List.of(item("dratalio:amorphous_ice")), List.of(), List.of("dratalio:amorphous_ice")));
        out.add(text("resource.asteroid_metal", Category.RESOURCES, "dratalio:asteroid_metal_ore",
                List.of(item("dratalio:asteroid_metal_ore")),
                List.of("dratalio:iron_ingot_from_asteroid_metal_ore_smelting"),
                List.of("dratalio:asteroid_metal_ore")));
        // The asteroids entry opens on the space milestone or on either asteroid item.
        out.add(text("resource.asteroids", Category.RESOURCES, "dratalio:asteroid_rock",
                List.of(SPACE, item("dratalio:asteroid_rock"), item("dratalio:cendril")),
                List.of(), List.of("dratalio:asteroid_rock", "dratalio:cendril")));
        // These ids are written with their namespace already, so they skip ids() and go straight
        // into items() and the entry's items.
        List<String> velune = List.of("dratalio:velune_stalk", "dratalio:velune_cap", "dratalio:glow_bulb",
                "dratalio:velune_moss", "dratalio:velune_sprouts");
        out.add(text("resource.velune", Category.RESOURCES, "dratalio:glow_bulb", items(velune), List.of(), velune));

        // --- exotic finds ---
        String pr = "print:";
        // Each exotic call passes its icon without the namespace, and exotic() adds it. The object
        // list is namespaced by ids() and used both as items and, through items(), as unlock
        // facts.
        exotic(out, "resource.quasi", "quasi_shard", ids("quasi_cluster", "quasi_shard", "prism_sand", "quasi_lamp"),
                List.of("dratalio:quasi_lamp", "dratalio:matter_printer", pr + "arceniel_pickaxe", pr + "photon_rifle"));
        exotic(out, "resource.ember_pollen", "ember_pollen", ids("ember_bloom", "ember_pollen", "ember_rock"),
                List.of(pr + "plasma_blade", pr + "gravitic_generator"));
        exotic(out, "resource.rime_essence", "rime_essence", ids("rime_blossom", "rime_essence", "rime_stone"),
                List.of("dratalio:blue_ice_from_rime_essence", pr + "densus_drill", pr + "gravitic_generator"));
        exotic(out, "resource.void_spores", "void_spores", ids("sporecap", "void_spores", "spore_turf"),
                List.of("dratalio:ender_pearl_from_void_spores", pr + "gravity_hammer", pr + "densus_suit_chestplate"));
        exotic(out, "resource.tide_pearl", "tide_pearl", ids("nacre_cluster", "tide_pearl", "pearl_sand"),
                List.of("dratalio:heart_of_the_sea_from_tide_pearls", pr + "photon_rifle", pr + "densus_suit_helmet"));

        // --- equipment ---
        out.add(text("equipment.space_suit", Category.EQUIPMENT, "dratalio:space_suit_helmet", facts(), SUIT, SUIT));
        out.add(text("equipment.launch_rocket", Category.EQUIPMENT, "dratalio:launch_rocket", facts(),
                List.of("dratalio:launch_rocket"), List.of("dratalio:launch_rocket")));
        // The four module entries pair a module with its hazard and material. For example,
        // equipment.module_isotherm unlocks on any feramium item, "item:dratalio:module_isotherm",
        // or the hazard fact for COLD.
        out.add(module("isotherm", dev.dratalio.gameplay.Hazard.COLD, FERAMIUM));
        out.add(module("thermal", dev.dratalio.gameplay.Hazard.HEAT, FRIMASE));
        out.add(module("exo", dev.dratalio.gameplay.Hazard.GRAVITY, BRASILLE));
        out.add(module("filter", dev.dratalio.gameplay.Hazard.TOXIC, NEUTRON_MATTER));
        out.add(text("equipment.module_thruster", Category.EQUIPMENT, "dratalio:module_thruster", facts(),
                List.of("dratalio:module_thruster"), List.of("dratalio:module_thruster")));
        // The first detector tier is listed under a plain recipe id, and tiers 2 to 4 under
        // "print:" ids. All four detectors are the entry's items.
        List<String> detectors = ids("ore_detector_1", "ore_detector_2", "ore_detector_3", "ore_detector_4");
        out.add(text("equipment.ore_detector", Category.EQUIPMENT, "dratalio:ore_detector_1", facts(),
                List.of("dratalio:ore_detector_1", "print:ore_detector_2", "print:ore_detector_3", "print:ore_detector_4"),
                detectors));
        out.add(text("equipment.jump_navigator", Category.EQUIPMENT, "dratalio:jump_navigator",
                facts(items(BRASILLE), List.of(item("dratalio:jump_navigator"), item("dratalio:jump_cell"))),
                List.of("dratalio:jump_navigator", "dratalio:jump_cell"),
                List.of("dratalio:jump_navigator", "dratalio:jump_cell")));
        out.add(text("equipment.jump_terminal", Category.EQUIPMENT, "dratalio:jump_terminal",
                List.of(item("dratalio:jump_navigator"), item("dratalio:jump_cell"), item("dratalio:jump_terminal")),
                List.of("dratalio:jump_terminal"), List.of("dratalio:jump_terminal")));
        // The shuttle terminal entry opens on any of three raw materials or on the terminal item
        // itself.
        out.add(text("equipment.shuttle_terminal", Category.EQUIPMENT, "dratalio:shuttle_terminal",
                items(List.of("dratalio:asteroid_metal_ore", "dratalio:amorphous_ice", "dratalio:wassonite", "dratalio:shuttle_terminal")),
                List.of("dratalio:shuttle_terminal"), List.of("dratalio:shuttle_terminal")));
        // --- the ship ---
        List<String> shipUnlock = List.of(item("dratalio:jump_cell"), item("dratalio:jump_terminal"), item("dratalio:shuttle_terminal"));
        // shipUnlock is shared by the ship entries below, so any one of the three items reveals
        // all of them together.
        out.add(text("equipment.ship_building", Category.EQUIPMENT, "dratalio:jump_terminal", shipUnlock, List.of(),
                List.of("dratalio:jump_terminal")));
        // the printed terminal modules
        out.add(text("equipment.terminal_modules", Category.EQUIPMENT, "dratalio:terminal_radar_module", shipUnlock,
                List.of("print:terminal_radar_module", "print:terminal_color_module"),
                ids("terminal_radar_module", "terminal_color_module")));
        out.add(text("equipment.ship_life", Category.EQUIPMENT, "minecraft:glass", shipUnlock, List.of(), List.of()));
        out.add(text("equipment.space_liquids", Category.EQUIPMENT, "minecraft:water_bucket", shipUnlock, List.of(), List.of()));
        out.add(text("equipment.stellar_jukebox", Category.EQUIPMENT, "dratalio:stellar_jukebox",
                items(List.of("dratalio:matter_printer", "minecraft:jukebox", "dratalio:stellar_jukebox")),
                List.of("print:stellar_jukebox"),
                List.of("dratalio:stellar_jukebox")));
        out.add(text("equipment.stellar_base_module", Category.EQUIPMENT, "dratalio:stellar_base_module",
                List.of(item("minecraft:nether_star")), List.of("print:stellar_base_module"),
                List.of("dratalio:stellar_base_module")));
        out.add(text("equipment.station_filter", Category.EQUIPMENT, "dratalio:station_filter",
                items(List.of("minecraft:nether_star", "dratalio:stellar_base_module", "dratalio:station_filter")),
                List.of("print:station_filter"),
                List.of("dratalio:station_filter")));
        out.add(text("equipment.ship_flight", Category.EQUIPMENT, "dratalio:jump_terminal", shipUnlock, List.of(),
                List.of("dratalio:jump_terminal")));
        out.add(text("equipment.flight_controls", Category.EQUIPMENT, "minecraft:compass", shipUnlock, List.of(), List.of()));
        // shipUnlock was made with List.of, which rejects add, so it is copied into a mutable list
        // first. Only the bunk entry also opens on the "space" milestone.
        List<String> bunkUnlock = new ArrayList<>(shipUnlock);
        bunkUnlock.add(SPACE);
        out.add(text("equipment.ship_bunk", Category.EQUIPMENT, "minecraft:red_bed", bunkUnlock, List.of(), List.of()));
        out.add(text("equipment.ship_crew", Category.EQUIPMENT, "dratalio:space_suit_helmet", shipUnlock, List.of(), List.of()));
        out.add(text("equipment.planet_flight", Category.EQUIPMENT, "minecraft:feather", shipUnlock, List.of(), List.of()));

        // --- printed gear ---
        String printer = "dratalio:matter_printer";
        // The printer entry unlocks on any arceniel item, the printer itself, or any advanced tool
        // or weapon.
        List<String> printerUnlock = facts(items(ARCENIEL),
                List.of(item(printer)), items(ADV_TOOLS), items(ADV_WEAPONS));
        out.add(text("equipment.matter_printer", Category.EQUIPMENT, printer, printerUnlock,
                List.of(printer), List.of(printer)));
        // gearUnlock is printerUnlock without the arceniel items. Both advanced entries share it,
        // so the same fact opens both.
        List<String> gearUnlock = facts(List.of(item(printer)), items(ADV_TOOLS), items(ADV_WEAPONS));
        // Turns "dratalio:arceniel_pickaxe" into "print:arceniel_pickaxe" by removing the NS
        // prefix, matching the print recipe ids used elsewhere.
        out.add(text("equipment.advanced_tools", Category.EQUIPMENT, "dratalio:arceniel_pickaxe",
                gearUnlock, ADV_TOOLS.stream().map(i -> "print:" + i.substring(NS.length())).toList(), ADV_TOOLS));
        out.add(text("equipment.advanced_weapons", Category.EQUIPMENT, "dratalio:plasma_blade",
                gearUnlock, ADV_WEAPONS.stream().map(i -> "print:" + i.substring(NS.length())).toList(), ADV_WEAPONS));
        // transmuter tiers and cores
        List<String> transmuter = ids("transmuter_1", "transmuter_2", "transmuter_3",
                "core", "proton_charged_core", "proton_overcharged_core", "limit_mass_core");
        // pp holds the same prefix as pr; it builds the print recipe ids for the transmuter, plate
        // and core entries.
        String pp = "print:";
        // items(transmuter) covers the cores too, so any core also unlocks this entry.
        out.add(text("equipment.transmuter", Category.EQUIPMENT, "dratalio:transmuter_1",
                facts(List.of(item(printer)), items(transmuter)),
                List.of(pp + "core", pp + "transmuter_1", pp + "transmuter_2", pp + "transmuter_3", pp + "feramium_plate_1", pp + "feramium_plate_2"),
                transmuter));
        List<String> plates = ids("feramium_plate_1", "feramium_plate_2", "feramium_plate_3",
                "orichalcum_plate_1", "orichalcum_plate_2", "orichalcum_plate_3",
                "neutron_matter_plate_1", "neutron_matter_plate_2", "neutron_matter_plate_3",
                "densus_plate_1", "densus_plate_2", "densus_plate_3");
        out.add(text("equipment.metal_plates", Category.EQUIPMENT, "dratalio:feramium_plate_2",
                facts(List.of(item(printer)), items(plates)),
                List.of(pp + "feramium_plate_1", pp + "feramium_plate_2", pp + "feramium_plate_3"), plates));
        List<String> cores = ids("core", "proton_charged_core", "proton_overcharged_core", "limit_mass_core");
        // The cores entry uses exactly the transmuter's facts, so the two entries always unlock
        // together.
        out.add(text("equipment.cores", Category.EQUIPMENT, "dratalio:proton_charged_core",
                facts(List.of(item(printer)), items(transmuter)),
                List.of(pp + "core"), cores));
        String grapple = "dratalio:grappling_hook";
        // The grappling hook opens on any arceniel item, the printer, or the hook itself.
        out.add(text("equipment.grappling_hook", Category.EQUIPMENT, grapple,
                facts(items(ARCENIEL), List.of(item(printer), item(grapple))),
                List.of("print:grappling_hook"), List.of(grapple)));
        String generator = "dratalio:gravitic_generator";
        // The gravitic generator opens on any densus item, the printer, or the generator itself.
        out.add(text("equipment.gravitic_generator", Category.EQUIPMENT, generator,
                facts(items(DENSUS), List.of(item(printer), item(generator))),
                List.of("print:gravitic_generator"), List.of(generator)));
        // printed suit upgrades
        out.add(text("equipment.suit_upgrades", Category.EQUIPMENT, "dratalio:densus_suit_chestplate",
                facts(items(ARCENIEL),
                        List.of(item(printer)), items(SUIT_UP)),
                PrintRecipes.ALL.stream().filter(b -> b.upgrade() && b.id().contains("_suit_"))
                        .map(b -> "print:" + b.id()).toList(), SUIT_UP));
        // recycling recipes
        out.add(text("equipment.recycling", Category.EQUIPMENT, "dratalio:arceniel_shard",
                facts(List.of(item(printer)), items(ADV_TOOLS), items(ADV_WEAPONS)),
                PrintRecipes.ALL.stream().filter(b -> b.kind() == PrintRecipes.Kind.RECYCLE)
                        .map(b -> "print:" + b.id()).toList(), List.of()));

        // --- fauna: one entry per creature (spawn egg + any drops) ---
        for (String c : CREATURES) {
            // The spawn egg is placed in a mutable list so the switch can append drops. The list
            // is copied to an immutable one when the entry is added.
            List<String> items = new ArrayList<>(List.of("dratalio:" + c + "_spawn_egg"));
            List<String> recipes = List.of();
            // The switch adds drops per creature; unlisted names keep only their egg and no
            // recipes. "marchapod", for example, ends with its egg, alien meat and cooked alien
            // meat, plus one smelting recipe.
            switch (c) {
                case "sandworm", "colossal_sandworm" -> items.add("dratalio:sandworm_tooth");
                case "translucent_angel" -> items.add("dratalio:angelic_remain");
                case "marchapod" -> {
                    items.add("dratalio:alien_meat");
                    items.add("dratalio:cooked_alien_meat");
                    recipes = List.of("dratalio:cooked_alien_meat_smelting");
                }
                default -> { }
            }
            // Each fauna entry unlocks only on "mob:<name>", so holding its egg or drops does not
            // reveal it.
            out.add(text("fauna." + c, Category.FAUNA, "dratalio:" + c + "_spawn_egg",
                    List.of(mob(c)), recipes, List.copyOf(items)));
        }

        // --- relics ---
        List<String> ancient = ids("ancient_stone", "ancient_glyph", "ancient_light", "obelisk_altar");
        String locator = "dratalio:obelisk_locator";
        String quantum = "dratalio:quantum_key";
        // relics.obelisks unlocks on any obelisk fact or key fact. Its items are the ancient
        // blocks and the altar.
        out.add(text("relics.obelisks", Category.RELICS, "dratalio:ancient_light",
                facts(obeliskFacts, keyFacts), List.of(), ancient));
        // This is the only KEYS entry, and its ref is empty. Any key fact unlocks it, and every
        // key is one of its items.
        out.add(new Entry("relics.keys", Category.RELICS, Kind.KEYS, "",
                "dratalio:interdimensional_key_1", List.copyOf(keyFacts), List.of(), List.copyOf(keyItems)));
        // The locator opens on any key fact, any orichalcum or calmet item, or the locator itself.
        out.add(text("relics.locator", Category.RELICS, locator,
                facts(keyFacts, items(ORICHALCUM), items(CALMET),
                        List.of(item(locator))), List.of(locator), List.of(locator)));
        out.add(text("relics.quantum_key", Category.RELICS, quantum,
                facts(keyFacts, List.of(item(quantum))),
                List.of(quantum), List.of(quantum)));
        out.add(text("relics.quantum_error", Category.RELICS, "dratalio:jump_terminal",
                List.of("quantum_error"), List.of(), List.of()));
        // Hidden systems, which the planets section skips, feed this list as "system:<id>" facts.
        List<String> dark = Planets.SYSTEMS.stream().filter(StarSystemDef::hidden).map(s -> system(s.id())).toList();
        // unlocked by any hidden system
        out.add(text("relics.dark_galaxy", Category.RELICS, "minecraft:ender_eye",
                dark, List.of(), List.of()));
        // The remaining relics each unlock on a single bare milestone string, set by code that
        // records such facts.
        out.add(text("relics.black_hole", Category.RELICS, "minecraft:black_concrete",
                List.of("black_hole"), List.of(), List.of()));
        out.add(text("relics.event_horizon", Category.RELICS, "minecraft:end_crystal",
                List.of("event_horizon"), List.of(), List.of()));
        out.add(text("relics.end_cycle", Category.RELICS, "minecraft:obsidian",
                List.of("end_cycle"), List.of(), List.of()));
        out.add(text("relics.end_cycle_fled", Category.RELICS, "minecraft:recovery_compass",
                List.of("end_cycle_fled"), List.of(), List.of()));

        // List.copyOf gives an immutable list, so ALL cannot change after the class loads.
        return List.copyOf(out);
    }

    /**
     * Copies unlock with List.copyOf, which gives an immutable list and throws
     * NullPointerException on a null element. recipes and items are stored as passed.
     */
    private static Entry text(String id, Category category, String icon, List<String> unlock,
                              List<String> recipes, List<String> items) {
        return new Entry(id, category, Kind.TEXT, "", icon, List.copyOf(unlock), recipes, items);
    }

    /**
     * Exotic finds are text entries in RESOURCES; their icon is NS plus the bare name given.
     */
    private static void exotic(List<Entry> out, String id, String icon, List<String> objects, List<String> recipes) {
        out.add(text(id, Category.RESOURCES, NS + icon, items(objects), recipes, objects));
    }

    /**
     * The icon, recipe and item all use the module id, e.g. name "thermal" gives
     * "dratalio:module_thermal"; the entry unlocks on any material item, the module, or its
     * hazard.
     */
    private static Entry module(String name, dev.dratalio.gameplay.Hazard hazard, List<String> material) {
        String id = NS + "module_" + name;
        return text("equipment.module_" + name, Category.EQUIPMENT, id,
                facts(items(material), List.of(item(id), hazard(hazard.id))),
                List.of(id), List.of(id));
    }

    /**
     * Turns item ids into unlock facts; FRIMASE, for example, becomes "item:dratalio:frimase_ore"
     * and "item:dratalio:frimase".
     */
    private static List<String> items(List<String> ids) {
        return ids.stream().map(CodexEntries::item).toList();
    }

    /**
     * Concatenates the lists in argument order and keeps duplicates. With no arguments it returns
     * an empty list, which makes an entry visible from the start. parts is only read, never stored
     * or written.
     */
    @SafeVarargs
    private static List<String> facts(List<String>... parts) {
        return java.util.stream.Stream.of(parts).flatMap(java.util.Collection::stream).toList();
    }

    /**
     * Uses the planet's surface json "top" value as the icon. It falls back to a grass block when
     * there is no json or the json has no "top" key.
     */
    private static String planetIcon(PlanetDef p) {
        JsonObject surface = Planets.surfaceJson(p.id());
        return surface != null && surface.has("top") ? surface.get("top").getAsString() : "minecraft:grass_block";
    }

    /**
     * Returns the shared immutable list built at class load, in build order.
     */
    public static List<Entry> all() {
        return ALL;
    }

    /**
     * Filters on every call, keeping build order, and returns a new list.
     */
    public static List<Entry> inCategory(Category category) {
        return ALL.stream().filter(e -> e.category() == category).toList();
    }

    /**
     * Returns null when no entry has this id.
     */
    public static Entry byId(String id) {
        return BY_ID.get(id);
    }

    /** The first entry whose item group this item belongs to. */
    public static Entry forItem(String itemId) {
        // Returns null when no entry lists the item in its items.
        return BY_ITEM.get(itemId);
    }

    /** Every item some entry is gated on. */
    public static Set<String> trackedItems() {
        // Holds item ids without the "item:" tag, filled once at class load, in the order each
        // first appears as an unlock fact.
        return TRACKED_ITEMS;
    }

    /** Every gate fact (items {@code item:id} and planets/systems/milestones) appearing anywhere in
     *  the codex. */
    public static Set<String> allFacts() {
        // Holds each fact once, tags included, in first-seen build order.
        return ALL_FACTS;
    }
}
