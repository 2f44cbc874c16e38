// Stand-in for Forge 1.20.1's net.minecraftforge.eventbus.EventBus: a real, small, synchronous event bus.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Listeners are kept in registration order; {@link #post} runs those whose event type is a supertype of the
 * posted event's class (and whose generic filter matches, for {@link GenericEvent}s), by priority,
 * skipping canceled events unless the listener receives canceled ones.
 */
public class EventBus implements IEventBus {
    private final String name;
    private final Class<?> markerType;
    private final List<Listener> listeners = new ArrayList<>();
    private final java.util.Set<Object> registered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    public EventBus() {
        this("bus", null);
    }

    /** A bus whose listeners must take events of {@code markerType} (null: any event). */
    public EventBus(String name, Class<?> markerType) {
        this.name = name;
        this.markerType = markerType;
    }

    /** One listener: the event class it takes (null = found out on first call), filter, priority, owner. */
    private static final class Listener {
        final Object owner;
        Class<?> type;
        final Type generic;
        final EventPriority priority;
        final boolean receiveCanceled;
        final Consumer<Event> call;
        /** For a listener of unknown type: whether it takes events of each class met so far. */
        final java.util.Map<Class<?>, Boolean> accepts = new java.util.concurrent.ConcurrentHashMap<>();

        Listener(Object owner, Class<?> type, Type generic, EventPriority priority, boolean receiveCanceled,
                Consumer<Event> call) {
            this.owner = owner;
            this.type = type;
            this.generic = generic;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.call = call;
        }
    }

    /**
     * A class registers its public static {@code @SubscribeEvent} methods; an object its public instance ones
     * (inherited included), as Forge does.
     */
    @Override
    public void register(Object target) {
        synchronized (this) {
            if (!registered.add(target)) return; // registering the same class/object twice does nothing
        }
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        for (Method m : cls.getMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(m.getModifiers()) != isClass) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take one Event");
            }
            checkMarker(m.getParameterTypes()[0], m);
            m.setAccessible(true);
            Object receiver = isClass ? null : target;
            Type generic = genericFilter(m.getGenericParameterTypes()[0]);
            add(new Listener(target, m.getParameterTypes()[0], generic, sub.priority(), sub.receiveCanceled(),
                    e -> invoke(m, receiver, e)));
        }
    }

    /** The mod bus only takes events of its marker type (IModBusEvent); a listener for another event is an error. */
    private void checkMarker(Class<?> eventType, Object where) {
        if (markerType != null && eventType != null && !markerType.isAssignableFrom(eventType)) {
            throw new IllegalArgumentException(where + ": " + eventType.getName() + " is not a subtype of the marker type "
                    + markerType.getName() + " of " + this);
        }
    }

    private static Type genericFilter(Type param) {
        if (!(param instanceof ParameterizedType pt)) return null;
        if (!(pt.getRawType() instanceof Class<?> raw) || !GenericEvent.class.isAssignableFrom(raw)) return null;
        Type arg = pt.getActualTypeArguments()[0];
        if (arg instanceof WildcardType) return null;
        return arg instanceof ParameterizedType p ? p.getRawType() : arg;
    }

    private static void invoke(Method m, Object receiver, Event e) {
        try {
            m.invoke(receiver, e);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    private synchronized void add(Listener l) {
        listeners.add(l);
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        // This listener gets its event type later, by probing. Forge resolves the type when the
        // listener is added and fails there if it cannot.
        addListener(EventPriority.NORMAL, false, null, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> consumer) {
        checkMarker(eventType, consumer);
        // A generic event type is accepted here with no filter; Forge refuses it in addListener
        // and points to addGenericListener.
        add(new Listener(consumer, eventType, null, priority, receiveCanceled, e -> ((Consumer<Event>) (Consumer<?>) consumer).accept(e)));
    }

    @Override
    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        snapshot.sort(Comparator.comparing(l -> l.priority)); // stable: registration order within a priority
        // A listener's exception propagates unchanged; Forge first hands it to the bus's exception
        // handler, then rethrows it.
        for (Listener l : snapshot) {
            if (l.type != null && !l.type.isInstance(event)) continue;
            if (l.generic != null && !(event instanceof GenericEvent<?> g && l.generic.equals(g.getGenericType()))) continue;
            if (event.isCanceled() && !l.receiveCanceled) continue;
            event.setPhase(l.priority);
            if (l.type == null) {
                callUntyped(l, event);
            } else {
                l.call.accept(event);
            }
        }
        return event.isCanceled();
    }

    /**
     * A listener added as a bare lambda has no visible event type. The first event of each class is given to it as a
     * probe: a ClassCastException raised by the lambda's own argument cast means "not this event type", and the
     * answer is kept per event class (so later events are not cast at all, and the JVM's stack-trace-less fast
     * exceptions never have to be told apart).
     */
    @SuppressWarnings("unchecked")
    private static void callUntyped(Listener l, Event event) {
        Boolean accepts = l.accepts.get(event.getClass());
        if (accepts == Boolean.FALSE) return;
        if (accepts == Boolean.TRUE) {
            ((Consumer<Object>) l.owner).accept(event);
            return;
        }
        try {
            ((Consumer<Object>) l.owner).accept(event);
            l.accepts.put(event.getClass(), Boolean.TRUE);
        } catch (ClassCastException ex) {
            StackTraceElement[] st = ex.getStackTrace();
            // the lambda's own frames are hidden, so its argument cast shows up as thrown right here
            boolean here = st.length == 0 || (st[0].getClassName().equals(EventBus.class.getName())
                    && st[0].getMethodName().equals("callUntyped")) || st[0].getClassName().contains("$$Lambda");
            if (!here) {
                l.accepts.put(event.getClass(), Boolean.TRUE);
                throw ex;
            }
            l.accepts.put(event.getClass(), Boolean.FALSE);
        }
    }

    /** Names of the listeners' owners (classes or objects), in registration order; for the start's printout. */
    public synchronized List<String> describeListeners() {
        List<String> out = new ArrayList<>();
        for (Listener l : listeners) {
            String owner = l.owner instanceof Class<?> c ? c.getName() : l.owner.getClass().getName();
            out.add(owner + " <- " + (l.type == null ? "?" : l.type.getName()) + " @" + l.priority);
        }
        return out;
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }
}
