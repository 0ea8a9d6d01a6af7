// Stand-in for com.seibel.distanthorizons.api.interfaces.events.IDhApiEventInjector (Distant Horizons API): binds event handlers to event types and fires them.
package com.seibel.distanthorizons.api.interfaces.events;

public interface IDhApiEventInjector {
    <T, E extends IDhApiEvent<T>> void bind(Class<E> eventType, E handler);

    /** Calls every handler bound to eventType, in order, with value; true when one cancelled it. */
    <T> boolean fireAllEvents(Class<? extends IDhApiEvent<T>> eventType, T value);
}
