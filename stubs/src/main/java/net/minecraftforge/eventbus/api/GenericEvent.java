// Stand-in for Forge 1.20.1's net.minecraftforge.eventbus.api.GenericEvent: an event with a generic type filter.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

/** Listeners declared as {@code Foo<Bar>} receive it only when {@link #getGenericType()} is {@code Bar}. */
public class GenericEvent<T> extends Event {
    private final Class<T> type;

    public GenericEvent() {
        this(null);
    }

    protected GenericEvent(Class<T> type) {
        this.type = type;
    }

    public Type getGenericType() {
        return type;
    }
}
