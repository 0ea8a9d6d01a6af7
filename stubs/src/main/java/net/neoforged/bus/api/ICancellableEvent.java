// Stand-in for net.neoforged.bus.api.ICancellableEvent (NeoForge 21.1): an event that listeners can
// cancel; later listeners that don't receive cancelled events are skipped.
package net.neoforged.bus.api;

public interface ICancellableEvent {
    default void setCanceled(boolean canceled) {
        ((Event) this).isCanceled = canceled;
    }

    default boolean isCanceled() {
        return ((Event) this).isCanceled;
    }
}
