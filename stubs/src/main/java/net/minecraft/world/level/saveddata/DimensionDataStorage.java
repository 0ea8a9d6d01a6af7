// Stand-in for net.minecraft.world.level.saveddata.DimensionDataStorage (Minecraft 1.21.1): a level's saved
// data by name, kept in memory for the life of the server.
package net.minecraft.world.level.saveddata;

import java.util.HashMap;
import java.util.Map;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, k -> factory.constructor().get());
    }
}
