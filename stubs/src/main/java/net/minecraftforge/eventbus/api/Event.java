// Stand-in for Forge 1.20.1's net.minecraftforge.eventbus.api.Event: only the members this mod calls.
package net.minecraftforge.eventbus.api;

/** Base of every event: cancel state (only for {@link Cancelable} events) and a {@link Result}. */
public class Event {
    public enum Result { DENY, DEFAULT, ALLOW }

    private boolean canceled;
    private Result result = Result.DEFAULT;
    private EventPriority phase;

    public Event() {
    }

    public boolean isCancelable() {
        return hasAnnotation(getClass(), Cancelable.class);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException(
                    "Attempted to call Event#setCanceled() on a non-cancelable event of type: " + getClass().getName());
        }
        canceled = cancel;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result value) {
        result = value;
    }

    /**
     * Takes any value; Forge rejects null and any phase before the current one.
     */
    public void setPhase(EventPriority value) {
        phase = value;
    }

    private static boolean hasAnnotation(Class<?> c, Class<? extends java.lang.annotation.Annotation> a) {
        for (; c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(a)) return true;
        }
        return false;
    }
}
