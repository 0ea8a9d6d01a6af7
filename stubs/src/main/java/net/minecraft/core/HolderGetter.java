// Stand-in for net.minecraft.core.HolderGetter (Minecraft 1.21.1): finds the holder of a key.
package net.minecraft.core;

public interface HolderGetter<T> {
}
