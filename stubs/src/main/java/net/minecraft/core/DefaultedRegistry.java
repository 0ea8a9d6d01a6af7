// Stand-in for net.minecraft.core.DefaultedRegistry (Minecraft 1.21.1): a registry that answers its
// default entry (e.g. minecraft:air) for an unknown id or value.
package net.minecraft.core;

/**
 * Lacks vanilla's getDefaultKey.
 */
public interface DefaultedRegistry<T> extends Registry<T> {
}
