/*
 * Holds every cruise and atmospheric ship as saved data attached to the overworld, stored as two
 * NBT lists. bySlot and atmoBySlot scan their lists in order, and freeSlot checks both, so the
 * slot it returns is taken by neither kind of ship.
 */
package dev.dratalio.flight;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** All cruise and atmospheric ships, saved with the overworld. */
public final class CruiseData extends SavedData {

    private static final String NAME = "dratalio_cruise";

    public final List<CruiseShip> ships = new ArrayList<>();
    /** Atmospheric ships. */
    public final List<AtmoShip> atmo = new ArrayList<>();

    public static CruiseData get(MinecraftServer server) {
        // Returns the instance already loaded. Otherwise it reads the data stored under NAME
        // through load, or builds an empty one with the constructor. Changes are only written back
        // once the data is marked dirty.
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(CruiseData::new, CruiseData::load), NAME);
    }

    private static CruiseData load(CompoundTag tag, HolderLookup.Provider registries) {
        CruiseData data = new CruiseData();
        // getList returns an empty list when the key is missing, so older data without "ships" or
        // "atmo" loads with no ships.
        ListTag list = tag.getList("ships", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) data.ships.add(CruiseShip.load(list.getCompound(i)));
        ListTag atmo = tag.getList("atmo", Tag.TAG_COMPOUND);
        for (int i = 0; i < atmo.size(); i++) data.atmo.add(AtmoShip.load(atmo.getCompound(i)));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (CruiseShip s : ships) list.add(s.save());
        tag.put("ships", list);
        ListTag atmo = new ListTag();
        for (AtmoShip a : this.atmo) atmo.add(a.save());
        tag.put("atmo", atmo);
        return tag;
    }

    public CruiseShip bySlot(int slot) {
        // Returns the first ship with that slot, or null if there is none.
        for (CruiseShip s : ships) if (s.slot == slot) return s;
        return null;
    }

    public AtmoShip atmoBySlot(int slot) {
        for (AtmoShip a : atmo) if (a.slot == slot) return a;
        return null;
    }

    public int freeSlot() {
        // Returns the lowest non-negative slot used by neither list. Example: cruise ships in
        // slots 0 and 2 and an atmospheric ship in slot 1 give 3.
        int slot = 0;
        while (bySlot(slot) != null || atmoBySlot(slot) != null) slot++;
        return slot;
    }
}
