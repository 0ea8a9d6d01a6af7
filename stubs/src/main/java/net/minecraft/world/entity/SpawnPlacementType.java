// Stand-in for net.minecraft.world.entity.SpawnPlacementType (Minecraft 1.21.1): where a natural
// spawn may stand.
package net.minecraft.world.entity;

/**
 * Empty here; vanilla declares a position check.
 */
public interface SpawnPlacementType {
}
