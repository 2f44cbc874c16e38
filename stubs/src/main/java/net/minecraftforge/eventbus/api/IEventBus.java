// Stand-in for Forge 1.20.1's net.minecraftforge.eventbus.api.IEventBus: only the members this mod calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** A bus: register subscribers (classes for static, objects for instance methods), add listeners, post events. */
public interface IEventBus {
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer);

    /** Dispatches the event to its listeners; returns true when it ends canceled. */
    boolean post(Event event);
}
