/*
 * Holds the matter printer's fixed catalogue of blueprints as immutable records built by small
 * factory helpers that fill in result ids, counts and kinds. Cost and Blueprint keep item ids as
 * strings and resolve them through the built-in item registry on every call, not at construction.
 * ALL is assembled once at class load from make, upgrade, recycle and plate calls, each routing
 * its ingredient ids through c to add the dratalio namespace. byId checks the REPAIR
 * pseudo-blueprint first, then ALL in order, and returns null when nothing matches.
 */
package dev.dratalio.print;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Built-in blueprints of the matter printer. */
public final class PrintRecipes {
    private PrintRecipes() {}

    /**
     * The item id is fully namespaced when built through c; asItem parses and looks it up anew on
     * each call, and ResourceLocation.parse throws on a malformed id.
     */
    public record Cost(String item, int count) {
        public Item asItem() { return BuiltInRegistries.ITEM.get(ResourceLocation.parse(item)); }
    }

    /**
     * MatterPrinting branches on REPAIR for results and refunds, upgrade() tests UPGRADE, and
     * iconStack tests RECYCLE; MAKE gets no special handling.
     */
    public enum Kind { MAKE, UPGRADE, RECYCLE, REPAIR }

    /**
     * ticks is the job length that MatterPrinting passes to printer.begin and to scheduleTick;
     * count is the number of result items, 1 for make and upgrade blueprints.
     */
    public record Blueprint(String id, List<Cost> costs, int ticks, String result, int count, Kind kind) {
        public ItemStack resultStack() {
            return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(result)), count);
        }

        /** Printer icon. For a recycle, the item being recycled. */
        public ItemStack iconStack() {
            // A recycle's result is the recovered material, so the icon shows the input instead;
            // recycle always builds exactly one cost, so index 0 exists.
            return kind == Kind.RECYCLE ? new ItemStack(costs.get(0).asItem()) : resultStack();
        }

        public boolean upgrade() { return kind == Kind.UPGRADE; }
    }

    private static Blueprint make(String id, List<Cost> costs, int ticks) {
        // A make blueprint's result id is always the blueprint id in the dratalio namespace, with
        // a count of 1.
        return new Blueprint(id, costs, ticks, "dratalio:" + id, 1, Kind.MAKE);
    }

    /** Upgrade recipe: the first cost is the item being upgraded, followed by the extra materials. */
    private static Blueprint upgrade(String id, String from, List<Cost> extra, int ticks) {
        // The item being upgraded must stay at index 0: MatterPrinting takes the base item from
        // costs().get(0) and refunds that base in place of the first cost.
        List<Cost> costs = new ArrayList<>();
        costs.add(c(from, 1));
        costs.addAll(extra);
        // List.copyOf makes the cost list immutable, matching the List.of lists the other helpers
        // use.
        return new Blueprint(id, List.copyOf(costs), ticks, "dratalio:" + id, 1, Kind.UPGRADE);
    }

    /** Recycle recipe: breaks one item back down into a number of a material. */
    private static Blueprint recycle(String item, String output, int count, int ticks) {
        // The id keeps the bare item name while the cost goes through c, so
        // recycle("densus_drill", "densus_ingot", 2, 300) gives id recycle_densus_drill, cost 1
        // dratalio:densus_drill and result 2 dratalio:densus_ingot.
        return new Blueprint("recycle_" + item, List.of(c(item, 1)), ticks,
                "dratalio:" + output, count, Kind.RECYCLE);
    }

    /** Plate recipe. Tier 1 = 1 ingot, higher tiers = 9 plates of the previous tier. */
    private static Blueprint plate(String metal, int thickness) {
        // Each tier costs nine of the one below, so plate("feramium", 3) needs 9 feramium_plate_2,
        // which in turn need 81 feramium_ingot in total.
        Cost from = thickness == 1 ? c(metal + "_ingot", 1) : c(metal + "_plate_" + (thickness - 1), 9);
        // Time grows with the square of the tier: 60, 240 and 540 ticks for tiers 1, 2 and 3.
        return make(metal + "_plate_" + thickness, List.of(from), 60 * thickness * thickness);
    }

    /**
     * An id that already contains a colon, such as minecraft:string, is kept unchanged.
     */
    private static Cost c(String item, int count) {
        // Ids without a namespace belong to dratalio.
        return new Cost(item.contains(":") ? item : "dratalio:" + item, count);
    }

    /**
     * Order matters: byId returns the first entry with a matching id, and Repairs scans this list
     * in order, skipping recycles, to find the recipe whose result matches a damaged item and take
     * its largest non-damageable cost as the repair material. Several entries consume items that
     * earlier entries produce, such as plates feeding core and the transmuters.
     */
    public static final List<Blueprint> ALL = List.of(
            // Tools
            make("arceniel_pickaxe", List.of(c("arceniel_shard", 3), c("feramium_ingot", 2), c("quasi_shard", 1)), 400),
            make("grappling_hook", List.of(c("feramium_ingot", 3), c("arceniel_shard", 1), c("minecraft:string", 6), c("quasi_shard", 1)), 300),
            // Weapons
            make("plasma_blade", List.of(c("arceniel_shard", 2), c("brasille", 1), c("ember_pollen", 2), c("feramium_ingot", 1)), 500),
            make("photon_rifle", List.of(c("arceniel_shard", 2), c("quasi_shard", 3), c("tide_pearl", 1), c("feramium_ingot", 2)), 600),
            // Equipment / machines
            make("densus_drill", List.of(c("arceniel_pickaxe", 1), c("densus_ingot", 3), c("rime_essence", 2), c("neutron_matter_ingot", 1)), 800),
            make("gravity_hammer", List.of(c("densus_ingot", 4), c("void_spores", 3), c("neutron_matter_ingot", 2)), 900),
            make("gravitic_generator", List.of(c("densus_ingot", 2), c("arceniel_shard", 4), c("ember_pollen", 3), c("rime_essence", 2)), 1200),
            make("station_filter", List.of(c("densus_ingot", 2), c("module_filter", 1), c("tide_pearl", 2), c("feramium_ingot", 2)), 1200),
            // Base modules
            make("terminal_radar_module", List.of(c("feramium_ingot", 2), c("quasi_shard", 2), c("frimase", 1), c("minecraft:redstone", 4)), 300),
            make("stellar_base_module", List.of(c("feramium_ingot", 2), c("quasi_shard", 2), c("calmet_shard", 1), c("minecraft:redstone", 4)), 300),
            // Jukebox
            make("stellar_jukebox", List.of(c("minecraft:jukebox", 1), c("feramium_ingot", 2), c("quasi_shard", 1), c("minecraft:amethyst_shard", 2)), 400),
            // Terminal modules
            make("terminal_color_module", List.of(c("feramium_ingot", 1), c("quasi_shard", 1), c("tide_pearl", 1), c("minecraft:glow_ink_sac", 2)), 300),
            // Arceniel suit: upgrades of the space suit.
            upgrade("arceniel_suit_helmet", "space_suit_helmet", List.of(c("arceniel_shard", 4), c("feramium_ingot", 2), c("quasi_shard", 1)), 500),
            upgrade("arceniel_suit_chestplate", "space_suit_chestplate", List.of(c("arceniel_shard", 7), c("feramium_ingot", 3), c("quasi_shard", 2)), 700),
            upgrade("arceniel_suit_leggings", "space_suit_leggings", List.of(c("arceniel_shard", 6), c("feramium_ingot", 3), c("quasi_shard", 1)), 600),
            upgrade("arceniel_suit_boots", "space_suit_boots", List.of(c("arceniel_shard", 3), c("feramium_ingot", 2), c("quasi_shard", 1)), 400),
            // Densus suit: upgrades of the Arceniel suit.
            upgrade("densus_suit_helmet", "arceniel_suit_helmet", List.of(c("densus_ingot", 3), c("neutron_matter_ingot", 1), c("tide_pearl", 2)), 900),
            upgrade("densus_suit_chestplate", "arceniel_suit_chestplate", List.of(c("densus_ingot", 5), c("neutron_matter_ingot", 2), c("void_spores", 3)), 1200),
            upgrade("densus_suit_leggings", "arceniel_suit_leggings", List.of(c("densus_ingot", 4), c("neutron_matter_ingot", 2), c("rime_essence", 2)), 1100),
            upgrade("densus_suit_boots", "arceniel_suit_boots", List.of(c("densus_ingot", 3), c("neutron_matter_ingot", 1), c("ember_pollen", 3)), 800),
            // Detector tiers: each one upgrades the previous tier.
            upgrade("ore_detector_2", "ore_detector_1", List.of(c("feramium_ingot", 3), c("frimase", 2), c("brasille", 2)), 400),
            upgrade("ore_detector_3", "ore_detector_2", List.of(c("neutron_matter_ingot", 2), c("quasi_shard", 2), c("feramium_ingot", 2)), 600),
            upgrade("ore_detector_4", "ore_detector_3", List.of(c("arceniel_shard", 4), c("orichalcum_ingot", 2), c("calmet_shard", 2)), 800),
            // Plates - Feramium
            plate("feramium", 1),
            plate("feramium", 2),
            plate("feramium", 3),
            // Plates - Orichalcum
            plate("orichalcum", 1),
            plate("orichalcum", 2),
            plate("orichalcum", 3),
            // Plates - Neutron Matter
            plate("neutron_matter", 1),
            plate("neutron_matter", 2),
            plate("neutron_matter", 3),
            // Plates - Densus
            plate("densus", 1),
            plate("densus", 2),
            plate("densus", 3),
            // Core
            make("core", List.of(c("feramium_plate_1", 4), c("quasi_shard", 2), c("calmet_shard", 1), c("minecraft:redstone_block", 1)), 600),
            // Transmuters
            make("transmuter_1", List.of(c("feramium_plate_2", 1), c("quasi_shard", 2), c("calmet_shard", 2), c("arceniel_shard", 1)), 800),
            upgrade("transmuter_2", "transmuter_1", List.of(c("orichalcum_plate_2", 3)), 1000),
            upgrade("transmuter_3", "transmuter_2", List.of(c("feramium_plate_3", 3)), 1400),
            // Recycling
            recycle("arceniel_pickaxe", "arceniel_shard", 2, 200),
            recycle("plasma_blade", "arceniel_shard", 1, 200),
            recycle("photon_rifle", "quasi_shard", 2, 200),
            recycle("densus_drill", "densus_ingot", 2, 300),
            recycle("gravity_hammer", "densus_ingot", 3, 300));

    /** Pseudo-blueprint for repair jobs; their cost comes from the item being repaired. */
    public static final Blueprint REPAIR = new Blueprint("repair", List.of(), 0, "minecraft:air", 0, Kind.REPAIR);

    /**
     * A null result makes MatterPrinting's print action return without doing anything, so an
     * unknown id from a client payload is ignored.
     */
    public static Blueprint byId(String id) {
        if (REPAIR.id().equals(id)) return REPAIR;
        for (Blueprint blueprint : ALL) if (blueprint.id().equals(id)) return blueprint;
        return null;
    }

    public static final String CODEX_PREFIX = "print:";
}
