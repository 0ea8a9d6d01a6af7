// Stand-in for net.neoforged.bus.api.Event (NeoForge 21.1): the base of every event posted on a bus.
package net.neoforged.bus.api;

public abstract class Event {
    /** Read and written by ICancellableEvent. */
    boolean isCanceled;

    protected Event() {}
}
