/*
 * Registers the mod's creative-mode tabs from one ordered table. Each CONTENT entry becomes a tab:
 * its first id is the tab's icon and the remaining ids are listed as contents, in insertion order.
 * The static initializer queues every tab supplier into the deferred register and chains each tab
 * after the one declared before it. register then hands that deferred register to the mod bus.
 * Items are looked up by id only when a tab's icon or contents are built, and the first content
 * build also runs a one-time audit that logs dratalio items absent from every list.
 */
package dev.dratalio.item;

import dev.dratalio.Dratalio;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Onglets du mode creatif. Chaque onglet est place apres son precedent
 * ("withTabsBefore") -> ordre de declaration.
 */
public final class DratalioTabs {

    /**
     * Static holder only; never instantiated.
     */
    private DratalioTabs() {
    }

    /**
     * Tabs are queued here during static initialization and only take effect once register(modBus)
     * attaches this register; calling register also forces the static initializer to run first, so
     * every tab is queued before attachment.
     */
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "dratalio");

    /** nom de l'onglet -> premier element = icone, puis contenu. */
    private static final Map<String, List<String>> CONTENT = new LinkedHashMap<>();

    static {
        // terrain
        CONTENT.put("terrain", List.of(
                "cendril", "asteroid_rock", "cendril",
                "amorphous_ice", "wassonite", "prism_sand", "pearl_sand",
                "ember_rock", "rime_stone", "spore_turf",
                "nacre_cluster",
                "velune_moss", "velune_stalk", "velune_cap", "glow_bulb",
                "velune_sprouts", "fungal_stem",
                "crimson_cap", "violet_cap", "amber_cap",
                "fungal_gills", "glowshroom", "quasi_cluster",
                "ember_bloom", "rime_blossom", "sporecap",
                "blackened_flesh", "nature_flesh", "veined_flesh",
                "dark_matter",
                "true_abyss_water_bucket"));
        // materiaux
        CONTENT.put("materials", List.of(
                "feramium_ore", "asteroid_metal_ore", "feramium_ore",
                "raw_feramium", "feramium_ingot",
                "feramium_plate_1", "feramium_plate_2", "feramium_plate_3",
                "frimase_ore", "frimase",
                "brasille_ore", "brasille",
                "neutron_matter_ore", "raw_neutron_matter", "neutron_matter_ingot",
                "neutron_matter_plate_1", "neutron_matter_plate_2", "neutron_matter_plate_3",
                "orichalcum_ore", "raw_orichalcum", "orichalcum_ingot",
                "orichalcum_plate_1", "orichalcum_plate_2", "orichalcum_plate_3",
                "calmet_ore", "calmet_shard",
                "arceniel_ore", "arceniel_shard",
                "densus_ore", "raw_densus", "densus_ingot",
                "densus_plate_1", "densus_plate_2", "densus_plate_3",
                "quasi_shard", "ember_pollen", "rime_essence", "void_spores", "tide_pearl"));
        // combinaisons & modules
        CONTENT.put("suits", List.of(
                "space_suit_helmet", "space_suit_helmet", "space_suit_chestplate",
                "space_suit_leggings", "space_suit_boots",
                "arceniel_suit_helmet", "arceniel_suit_chestplate", "arceniel_suit_leggings", "arceniel_suit_boots",
                "densus_suit_helmet", "densus_suit_chestplate", "densus_suit_leggings", "densus_suit_boots",
                "module_isotherm", "module_thermal", "module_filter", "module_exo", "module_thruster",
                "ore_detector_1", "ore_detector_2", "ore_detector_3", "ore_detector_4"));
        // outils & armes
        CONTENT.put("tools", List.of(
                "densus_drill", "codex", "grappling_hook",
                "arceniel_pickaxe", "densus_drill", "plasma_blade",
                "photon_rifle", "gravity_hammer",
                "transmuter_1", "transmuter_2", "transmuter_3",
                "core", "proton_charged_core", "proton_overcharged_core", "limit_mass_core"));
        // vaisseaux
        CONTENT.put("ships", List.of(
                "jump_terminal", "shuttle_terminal", "jump_terminal",
                "matter_printer", "gravitic_generator", "station_filter", "stellar_jukebox", "quasi_lamp",
                "launch_rocket", "jump_navigator", "jump_cell",
                "terminal_radar_module", "terminal_color_module", "stellar_base_module"));
        // ancients
        CONTENT.put("ancients", List.of(
                "quantum_key", "ancient_stone", "ancient_glyph",
                "ancient_light", "obelisk_altar", "obelisk_locator",
                "interdimensional_key_1", "interdimensional_key_2", "interdimensional_key_3",
                "interdimensional_key_4", "interdimensional_key_5", "interdimensional_key_6",
                "interdimensional_key_7", "interdimensional_key_8", "interdimensional_key_9",
                "quantum_key"));
        // faune
        CONTENT.put("fauna", List.of(
                "marchapod_spawn_egg", "marchapod_spawn_egg",
                "lumineause_spawn_egg", "abyssal_lantern_spawn_egg", "voilance_spawn_egg",
                "translucent_angel_spawn_egg", "strisantine_spawn_egg", "veceri_spawn_egg",
                "garoulou_spawn_egg", "sliaplasme_spawn_egg", "longtong_spawn_egg", "machepierre_spawn_egg",
                "sandworm_spawn_egg", "colossal_sandworm_spawn_egg",
                "alien_meat", "cooked_alien_meat", "angelic_remain", "sandworm_tooth"));

        // tabs :
        String previous = null;
        // LinkedHashMap keeps insertion order, so the tabs chain as terrain, materials, suits,
        // tools, ships, ancients, fauna.
        for (var e : CONTENT.entrySet()) {
            String name = e.getKey();
            List<String> list = e.getValue();
            // previous is reassigned on each pass, so it is copied into an effectively final local
            // that the supplier lambda can capture; that lambda runs later, when the deferred
            // register creates the tab.
            String after = previous;
            // The map key is both the registry name and the base of the title key, e.g. materials
            // gives itemGroup.dratalio.materials.
            TABS.register(name, () -> {
                // The icon supplier resolves list.get(0) lazily, so the id only has to be
                // registered by the time the icon is drawn; the icon id is shown as content only
                // if it also appears later in the list, as cendril does in terrain.
                var b = CreativeModeTab.builder()
                        .title(Component.translatable("itemGroup.dratalio." + name))
                        .icon(() -> new ItemStack(item(list.get(0))))
                        .displayItems((params, output) -> {
                            // subList(1, size) skips the icon slot; a list holding only one id
                            // would give an empty tab.
                            for (String id : list.subList(1, list.size())) {
                                output.accept(item(id));
                            }
                            // Called after this tab's items are emitted, on every content build,
                            // but the static flag makes only the first call, from whichever tab
                            // builds first, do any work.
                            reportMissing();
                        });
                // The first tab (terrain) gets no ordering constraint; every later one is placed
                // after its predecessor in the dratalio namespace.
                if (after != null) {
                    b.withTabsBefore(ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                            Dratalio.id(after)));
                }
                return b.build();
            });
            // Updated after registering so the next entry sees this name as its predecessor.
            previous = name;
        }
    }

    /**
     * Callers pass a bare name such as feramium_ingot, which is turned into a full id by
     * Dratalio.id before the registry lookup.
     */
    private static Item item(String id) {
        return BuiltInRegistries.ITEM.get(Dratalio.id(id));
    }

    /**
     * One flag shared by all tabs; once set, the audit does not run again for the rest of the
     * process.
     */
    private static boolean reported;

    /**
     * Audit : logge tout item Dratalio jamais place dans un onglet.
     * Log unique, a la premiere construction du contenu d'un onglet.
     */
    private static void reportMissing() {
        if (reported) return;
        reported = true;
        // Whole lists are added, icons included, so an item used only as a tab icon still counts
        // as placed and is not reported.
        Set<String> placed = new HashSet<>();
        CONTENT.values().forEach(placed::addAll);
        // Walks the whole item registry; only dratalio ids absent from every list are warned
        // about, and AIR entries are left out.
        for (ResourceLocation key : BuiltInRegistries.ITEM.keySet()) {
            if (key.getNamespace().equals("dratalio")
                    && !placed.contains(key.getPath())
                    && BuiltInRegistries.ITEM.get(key) != Items.AIR) {
                Dratalio.LOGGER.warn("Dratalio : objet absent des onglets creatifs : {}", key);
            }
        }
    }

    /**
     * Must be called with the mod event bus during setup; without it none of the queued tabs are
     * ever registered.
     */
    public static void register(IEventBus modBus) {
        TABS.register(modBus);
    }
}
