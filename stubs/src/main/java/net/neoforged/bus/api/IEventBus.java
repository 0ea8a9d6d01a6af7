// Stand-in for net.neoforged.bus.api.IEventBus (NeoForge 21.1): listeners registered and events posted.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class: its static @SubscribeEvent methods; an object: its instance ones. */
    void register(Object target);

    /** The event type is learnt from the listener itself (events it can't take are skipped). */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> listener);

    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> listener);

    /** Calls the listeners of the event's type and supertypes in priority order; returns the event. */
    <T extends Event> T post(T event);
}
