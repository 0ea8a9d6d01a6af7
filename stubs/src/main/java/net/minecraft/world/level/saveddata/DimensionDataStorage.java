// Stand-in for net.minecraft.world.level.saveddata.DimensionDataStorage (Minecraft 1.21.1): a level's saved
// data by name. With a data folder, each is read from <name>.dat there through its factory's loader the first
// time it is asked for, and save() writes each back; without one it is kept in memory for the life of the server.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder;
    private final HolderLookup.Provider registries;

    /** The saved data of the folder, or of memory alone when dataFolder is null. */
    public DimensionDataStorage(File dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, k -> {
            File file = dataFolder == null ? null : new File(dataFolder, name + ".dat");
            if (file == null || !file.exists()) return factory.constructor().get();
            try {
                return factory.deserializer().apply(NbtIo.readCompressed(file.toPath(), NbtAccounter.unlimitedHeap()).getCompound("data"), registries);
            } catch (IOException e) {
                // A read failure throws here; the game logs it and starts the data new.
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Writes each saved data that changed to its file (nothing without a folder). */
    public void save() {
        if (dataFolder == null) return;
        dataFolder.mkdirs();
        cache.forEach((name, data) -> data.save(new File(dataFolder, name + ".dat"), registries));
    }
}
