// Stand-in for net.neoforged.bus.EventBus (NeoForge 21.1): the event bus. Listeners are kept sorted by
// priority (registration order within one); post offers the event to each listener whose type it is,
// skipping cancelled events for listeners that don't receive them. A Consumer added without its type
// is offered every event; one that fails its own cast (ClassCastException thrown in the listener's
// frame, not deeper) is skipped for that event class from then on.
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call,
                            Set<Class<?>> rejected) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        for (Method m : owner.getDeclaredMethods()) {
            SubscribeEvent s = m.getAnnotation(SubscribeEvent.class);
            // A method whose static-ness does not match the target is skipped silently here, and a
            // target with no listeners is accepted, where the game's bus throws in both cases.
            if (s == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take one Event");
            m.setAccessible(true);
            Object receiver = statics ? null : target;
            add(m.getParameterTypes()[0], s.priority(), s.receiveCanceled(), e -> invoke(m, receiver, e));
        }
    }

    private static void invoke(Method m, Object receiver, Event event) {
        try {
            m.invoke(receiver, event);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        addListener(EventPriority.NORMAL, listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> listener) {
        // The game's bus resolves the event type from the lambda's generic signature and fails at
        // registration if it cannot; here the type is left null and sorted out in post.
        add(null, priority, false, (Consumer<Event>) listener);
    }

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        addListener(EventPriority.NORMAL, false, eventType, listener);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> listener) {
        add(eventType, priority, receiveCanceled, e -> listener.accept(eventType.cast(e)));
    }

    private void add(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call) {
        int at = 0;
        while (at < listeners.size() && listeners.get(at).priority().ordinal() <= priority.ordinal()) at++;
        listeners.add(at, new Listener(type, priority, receiveCanceled, call, ConcurrentHashMap.newKeySet()));
    }

    @Override
    public <T extends Event> T post(T event) {
        for (Listener l : listeners) {
            if (l.type() != null ? !l.type().isInstance(event) : l.rejected().contains(event.getClass())) continue;
            if (event instanceof ICancellableEvent c && c.isCanceled() && !l.receiveCanceled()) continue;
            if (l.type() != null) {
                l.call().accept(event);
                continue;
            }
            try {
                l.call().accept(event);
            } catch (ClassCastException e) {
                if (!thrownByListenerCast(e)) throw e;
                l.rejected().add(event.getClass());
            }
        }
        return event;
    }

    /** True when the first visible frame of the exception is this bus, i.e. the lambda's own cast failed. */
    private static boolean thrownByListenerCast(ClassCastException e) {
        for (StackTraceElement frame : e.getStackTrace()) {
            if (frame.getClassName().contains("$$Lambda")) continue;
            return frame.getClassName().equals(EventBus.class.getName());
        }
        return false;
    }
}
