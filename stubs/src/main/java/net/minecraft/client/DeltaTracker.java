// Stand-in for net.minecraft.client.DeltaTracker (Minecraft 1.21.1): the partial tick of a frame. The stand-in renders
// a frame right after a tick, so its partial tick is 1 (the latest tick state).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) { return 1f; }
    };

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
