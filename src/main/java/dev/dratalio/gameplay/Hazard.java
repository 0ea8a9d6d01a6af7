package dev.dratalio.gameplay;

import dev.dratalio.item.SpaceSuitItem;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Kornyezeti veszelyek. A bolygo hazards listajabol szamolja, dimenzionkent
 * cache-elve.
 * A {@code module}: a space suit ezen modulja ved ellene.
 */
public enum Hazard {

    /**
     * Oxygen has no module, so only the full four-piece suit decides protection; the other
     * constants also need their module on the chestplate.
     */
    OXYGEN("oxygen", null, 0x7FD4FF),
    HEAT("heat", "thermal", 0xFF7A3A),
    COLD("cold", "isotherm", 0x9FE0FF),
    TOXIC("toxic", "filter", 0x9FE04A),
    GRAVITY("gravity", "exo", 0xC8A0FF);

    public final String id;
    /** Az a space suit modul, amelyik vedi; {@code null}: a teljes oltozet onmagaban vedi. */
    public final String module;
    /** Szin (RGB). */
    public final int color;

    Hazard(String id, String module, int color) {
        this.id = id;
        this.module = module;
        this.color = color;
    }

    public Component label() {
        return Component.translatable("hazard.dratalio." + id);
    }

    /**
     * Linear scan over the constants; returns null for an unknown or null id, which callers must
     * filter out.
     */
    public static Hazard byId(String id) {
        for (Hazard h : values()) {
            if (h.id.equals(id)) {
                return h;
            }
        }
        return null;
    }

    /**
     * Entries are computed once per dimension and never evicted, so planet hazard lists are read
     * only the first time a dimension is queried. Guarded by the synchronized of().
     */
    private static final Map<ResourceKey<Level>, Set<Hazard>> CACHE = new HashMap<>();

    /** Egy dimenzio veszelyei; az urdimenzio csak levegohianyt jelent. */
    public static synchronized Set<Hazard> of(ResourceKey<Level> dimension) {
        // The cached set is returned itself, so callers that modify it change the result for every
        // later lookup of that dimension.
        return CACHE.computeIfAbsent(dimension, dim -> {
            // urdimenzio: csak a levegohiany
            if (Planets.systemBySpace(dim) != null) {
                return EnumSet.of(OXYGEN);
            }
            PlanetDef planet = Planets.byDimension(dim).orElse(null);
            if (planet == null) {
                // Dimensions that are neither space nor a known planet have no hazards.
                return EnumSet.noneOf(Hazard.class);
            }
            return fromIds(planet.hazards());
        });
    }

    /** Id-listabol enum-halmaz, az ismeretlen id-k kihagyva. */
    public static Set<Hazard> fromIds(List<String> ids) {
        // EnumSet keeps declaration order and drops duplicates, so ["heat","heat","oxygen"] yields
        // {OXYGEN, HEAT}.
        Set<Hazard> out = EnumSet.noneOf(Hazard.class);
        for (String id : ids) {
            Hazard h = byId(id);
            if (h != null) {
                out.add(h);
            }
        }
        return out;
    }

    /** Teljes space suit-e van rajta (mind a negy slotban). */
    public static boolean wearsFullSuit(LivingEntity e) {
        for (EquipmentSlot slot : new EquipmentSlot[] { EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
            // Any non-suit item, including an empty slot, fails the check.
            if (!(e.getItemBySlot(slot).getItem() instanceof SpaceSuitItem)) {
                return false;
            }
        }
        return true;
    }

    /** Vedi-e az oltozet ellen: teljes oltozet kell, es ha van modulja, annak a mellvérten kell lennie. */
    public boolean isProtected(LivingEntity e) {
        if (!wearsFullSuit(e)) {
            return false;
        }
        if (module == null) {
            return true;
        }
        // Modules are only read from the chestplate; the other pieces just need to be suit items.
        ItemStack chest = e.getItemBySlot(EquipmentSlot.CHEST);
        return SpaceSuitItem.modules(chest).contains(module);
    }
}
