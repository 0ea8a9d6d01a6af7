// Stand-in for net.minecraft.network.syncher.EntityDataAccessor (Minecraft 1.21.1): the key of one
// synced entity value (an id unique within its entity class chain).
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
