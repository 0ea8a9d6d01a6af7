package dev.dratalio.relic;

import dev.dratalio.codex.CodexEntries;
import dev.dratalio.item.InterdimensionalKeyItem;
import dev.dratalio.item.DratalioItems;
import dev.dratalio.space.ObeliskDef;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Obelisks: read-only rules over the nine obelisks and their interdimensional keys.
 *
 * <p>A key counts as found when its item codex entry
 * ({@code item:dratalio:interdimensional_key_N}) is among the player's facts; carrying is
 * checked against the inventory. This class only reads that state.
 */
public final class Obelisks {

    /** The nine keys/obelisks. */
    public static final int KEY_COUNT = 9;

    public static final double SPOT_DISTANCE = 64;

    private Obelisks() {}

    // ─── Facts ──────────────────────────────────────────────────────────────
    public static String keyId(int index) {
        // Key indices run 1 to 9; the same id feeds both the codex fact and the item lookup, so
        // the two must agree.
        return "dratalio:interdimensional_key_" + index;
    }

    public static String keyFact(int index) {
        return CodexEntries.item(keyId(index));
    }

    /** The codex entry that marks the obelisk on a planet as known. */
    public static String obeliskFact(String planetId) {
        return "obelisk:" + planetId;
    }

    /** Whether the key's codex entry is among the facts. */
    public static boolean found(Set<String> facts, int index) {
        return facts.contains(keyFact(index));
    }

    public static int foundCount(Set<String> facts) {
        int n = 0;
        for (int i = 1; i <= KEY_COUNT; i++) if (found(facts, i)) n++;
        return n;
    }

    /**
     * Whether an obelisk is known to exist: its own fact, its key's fact, or the codex entry
     * of its planet.
     */
    public static boolean known(Set<String> facts, ObeliskDef o) {
        return facts.contains(obeliskFact(o.planet()))
                || found(facts, o.index())
                || facts.contains(CodexEntries.planet(o.planet()));
    }

    public static Item keyItem(int index) {
        // The key list is zero-based while key indices start at 1; an index outside 1 to 9 throws
        // instead of returning null.
        return DratalioItems.INTERDIMENSIONAL_KEYS.get(index - 1).get();
    }

    /** The key index a stack stands for (1–9), or 0 if it is not one of the nine. */
    public static int keyIndex(ItemStack stack) {
        return stack.getItem() instanceof InterdimensionalKeyItem k ? k.index() : 0;
    }

    public static boolean carries(Player player, int index) {
        return player.getInventory().contains(new ItemStack(keyItem(index)));
    }

    public static int carriedCount(Player player) {
        int n = 0;
        for (int i = 1; i <= KEY_COUNT; i++) if (carries(player, i)) n++;
        return n;
    }

    public static boolean hasQuantumKey(Player player) {
        return player.getInventory().contains(new ItemStack(DratalioItems.QUANTUM_KEY.get()));
    }

    // ─── Where things are ──────────────────────────────────────────────────
    public static PlanetDef planet(ObeliskDef o) {
        // Throws when the obelisk names a planet that Planets does not know, so every obelisk
        // definition must point at a registered planet.
        return Planets.byId(o.planet()).orElseThrow();
    }

    public static StarSystemDef system(ObeliskDef o) {
        return Planets.SYSTEMS.get(planet(o).system());
    }

    public static ObeliskDef byIndex(int index) {
        // Null when no obelisk carries this index; callers must check before using the result.
        return Planets.OBELISKS.stream().filter(o -> o.index() == index).findFirst().orElse(null);
    }

    /**
     * The system a dimension belongs to: the system whose space it is, else the system of the
     * planet it is. Dimensions belonging to no system yield null.
     */
    public static StarSystemDef systemOf(ResourceKey<Level> dim) {
        StarSystemDef s = Planets.systemBySpace(dim);
        // A system's space takes precedence; only dimensions that are not a system space fall back
        // to the planet lookup.
        return s != null ? s : Planets.byDimension(dim).map(p -> Planets.SYSTEMS.get(p.system())).orElse(null);
    }

    /**
     * The galactic distance between a dimension's system and the obelisk's system. From a
     * dimension without a system it is the obelisk system's distance from the galactic origin.
     */
    public static double lightYears(ResourceKey<Level> dim, ObeliskDef o) {
        StarSystemDef from = systemOf(dim);
        StarSystemDef to = system(o);
        // With no origin system the distance is measured from the galactic origin, so obelisks
        // near the centre rank first from unaffiliated dimensions.
        return from == null ? to.galaxyPos().length() : from.galaxyPos().distanceTo(to.galaxyPos());
    }

    /**
     * The nearest obelisk whose key is not yet found: one on the current planet first, then by
     * galactic distance, ties broken on the lowest index. Returns null when all nine are found.
     */
    public static ObeliskDef nearestMissing(Set<String> facts, ResourceKey<Level> dim) {
        PlanetDef here = Planets.byDimension(dim).orElse(null);
        List<ObeliskDef> missing = Planets.OBELISKS.stream().filter(o -> !found(facts, o.index())).toList();
        // Ordering keys: 0 for an obelisk on the current planet and 1 otherwise, then light years,
        // then index, so equal distances still give a stable result.
        return missing.stream().min(Comparator
                .comparingInt((ObeliskDef o) -> here != null && o.planet().equals(here.id()) ? 0 : 1)
                .thenComparingDouble(o -> lightYears(dim, o))
                .thenComparingInt(ObeliskDef::index)).orElse(null);
    }

    /** The side the obelisk faces: toward the origin along its dominant horizontal axis. */
    public static Direction front(ObeliskDef o) {
        // Equal magnitudes favour the x axis; an obelisk at x=-100, z=30 faces EAST, and one at
        // exactly 0, 0 also faces EAST.
        if (Math.abs(o.x()) >= Math.abs(o.z())) return o.x() > 0 ? Direction.WEST : Direction.EAST;
        return o.z() > 0 ? Direction.NORTH : Direction.SOUTH;
    }

    /** The Roman numeral of a key index. */
    public static String numeral(int index) {
        return switch (index) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            case 7 -> "VII";
            case 8 -> "VIII";
            case 9 -> "IX";
            // Indices outside 1 to 9 fall back to plain digits rather than failing.
            default -> String.valueOf(index);
        };
    }
}
