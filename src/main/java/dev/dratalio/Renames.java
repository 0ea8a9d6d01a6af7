package dev.dratalio;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Carte des renommages : anciens ids (blocs, objets, mobs) vers les nouveaux. Sert a mettre a jour
 * les faits du codex et les plans deja enregistres ; une cle absente garde son id.
 */
public final class Renames {

    /**
     * Static maps and helpers only; never instantiated.
     */
    private Renames() {}

    /** Blocs renommes. */
    public static final Map<String, String> BLOCKS = map(
        "regolith", "cendril",
        "meteoric_iron_ore", "asteroid_metal_ore",
        "titanium_ore", "feramium_ore",
        "cryonite_ore", "frimase_ore",
        "pyronite_ore", "brasille_ore",
        "gravitium_ore", "densus_ore",
        "xeno_stalk", "velune_stalk",
        "xeno_cap", "velune_cap",
        "xeno_moss", "velune_moss",
        "xeno_sprouts", "velune_sprouts",
        "cosmic_ice", "amorphous_ice",
        "stellar_crystal", "wassonite",
        "neutronium_ore", "neutron_matter_ore",
        "resonite_ore", "calmet_ore",
        "aurorite_ore", "arceniel_ore",
        "lumen_lamp", "quasi_lamp",
        "lumen_cluster", "quasi_cluster"
    );

    /** Mobs renommes (leurs oeufs "<id>_spawn_egg" sont ajoutes a ITEMS plus bas). */
    public static final Map<String, String> ENTITIES = map(
        "crystal_crawler", "strisantine",
        "magmapod", "veceri",
        "frost_stalker", "garoulou",
        "grazer", "marchapod",
        "glow_moth", "lumineause",
        "plasmoid", "sliaplasme",
        "sky_lasher", "longtong",
        "lithophage", "machepierre",
        "sky_ray", "voilance",
        "sky_jelly", "translucent_angel"
    );

    /**
     * Assigned in the static block below, which runs after BLOCKS and ENTITIES are built, so both
     * can be read there.
     */
    public static final Map<String, String> ITEMS;
    static {
        // LinkedHashMap keeps entry order; it starts as a copy of BLOCKS because every block also
        // has an item with the same id.
        ITEMS = new LinkedHashMap<>(BLOCKS);   // chaque bloc a aussi son objet
        // Item-only renames; if a key were also in BLOCKS, the entry given here would win.
        ITEMS.putAll(map(
            "raw_titanium", "raw_feramium",
            "titanium_ingot", "feramium_ingot",
            "cryonite", "frimase",
            "pyronite", "brasille",
            "raw_gravitium", "raw_densus",
            "gravitium_ingot", "densus_ingot",
            "gravitium_drill", "densus_drill",
            "gravitium_suit_helmet", "densus_suit_helmet",
            "gravitium_suit_chestplate", "densus_suit_chestplate",
            "gravitium_suit_leggings", "densus_suit_leggings",
            "gravitium_suit_boots", "densus_suit_boots",
            "raw_neutronium", "raw_neutron_matter",
            "neutronium_ingot", "neutron_matter_ingot",
            "resonite_shard", "calmet_shard",
            "aurorite_shard", "arceniel_shard",
            "aurorite_pickaxe", "arceniel_pickaxe",
            "aurorite_suit_helmet", "arceniel_suit_helmet",
            "aurorite_suit_chestplate", "arceniel_suit_chestplate",
            "aurorite_suit_leggings", "arceniel_suit_leggings",
            "aurorite_suit_boots", "arceniel_suit_boots",
            "lumen_shard", "quasi_shard",
            "celestial_jelly", "angelic_remain"
        ));
        // Adds one egg entry per mob, e.g. "magmapod_spawn_egg" to "veceri_spawn_egg".
        ENTITIES.forEach((from, to) -> ITEMS.put(from + "_spawn_egg", to + "_spawn_egg"));
    }

    /** Ensembles d'armure renommes (prefixe de chaque piece). */
    public static final Map<String, String> ARMOR = map(
        "gravitium_suit", "densus_suit",
        "aurorite_suit", "arceniel_suit");

    /** Renomme un fait du codex (item:dratalio:<id> ou mob:<id>) ; le reste passe inchange. */
    public static String fact(String fact) {
        // Only ids in the dratalio namespace are renamed; "item:minecraft:..." does not match and
        // is returned as it was.
        String item = "item:dratalio:";
        if (fact.startsWith(item)) {
            String to = ITEMS.get(fact.substring(item.length()));
            return to == null ? fact : item + to;
        }
        // Mob facts have no namespace; the id comes right after the four characters "mob:".
        if (fact.startsWith("mob:")) {
            String to = ENTITIES.get(fact.substring(4));
            return to == null ? fact : "mob:" + to;
        }
        return fact;
    }

    /** Renomme un plan : les blueprints sont "<id produit>" ou "recycle_<id produit>" ; le reste
     *  passe inchange. */
    public static String blueprint(String id) {
        // The prefix is stripped and put back around a recursive call, so "recycle_titanium_ingot"
        // becomes "recycle_feramium_ingot".
        String recycle = "recycle_";
        if (id.startsWith(recycle)) {
            return recycle + blueprint(id.substring(recycle.length()));
        }
        // An unknown id is returned unchanged.
        return ITEMS.getOrDefault(id, id);
    }

    /**
     * Takes old,new pairs in sequence; an odd number of arguments throws on the last index, and a
     * repeated key keeps its last value while staying in its first place.
     */
    private static Map<String, String> map(String... pairs) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1]);
        }
        return m;
    }
}
