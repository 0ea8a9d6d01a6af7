// Stand-in for net.minecraft.world.level.saveddata.SavedData (Minecraft 1.21.1): data a level keeps beyond
// its blocks. Its DimensionDataStorage writes it, when dirty, to a file of the world folder ({data: save(...)}).
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() {
        dirty = true;
    }

    /** Writes the data to the file if it changed since it was last written. */
    public void save(File file, HolderLookup.Provider registries) {
        if (!dirty) return;
        CompoundTag tag = new CompoundTag();
        tag.put("data", save(new CompoundTag(), registries));
        try {
            NbtIo.writeCompressed(tag, file.toPath());
        } catch (IOException e) {
            // Throws on a write failure; the game logs it and still clears dirty.
            throw new UncheckedIOException(e);
        }
        dirty = false;
    }

    /** How to make the data new, and how to read it back from a saved tag. */
    public record Factory<T extends SavedData>(Supplier<T> constructor,
                                               BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) {
    }
}
