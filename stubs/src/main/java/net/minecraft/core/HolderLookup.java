// Stand-in for net.minecraft.core.HolderLookup (Minecraft 1.21.1): a HolderGetter that can list its
// entries; Provider gives the lookup of each registry (RegistryAccess is one).
package net.minecraft.core;

public interface HolderLookup<T> extends HolderGetter<T> {
    interface RegistryLookup<T> extends HolderLookup<T> {
    }

    interface Provider {
    }
}
