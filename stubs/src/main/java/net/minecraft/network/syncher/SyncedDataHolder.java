// Stand-in for net.minecraft.network.syncher.SyncedDataHolder (Minecraft 1.21.1): what owns a
// SynchedEntityData and hears its changes.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> key);
}
