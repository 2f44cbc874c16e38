// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.callback.CallbackInfo: only the members this mod calls.
package org.spongepowered.asm.mixin.injection.callback;

/** What an @Inject handler receives: the injected method's name and whether the handler canceled it. */
public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;

    public CallbackInfo(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Stops the injected method (it returns at once); only for cancellable injections. */
    public void cancel() {
        // Mixin throws its own CancellationException here, not IllegalStateException.
        if (!cancellable) {
            throw new IllegalStateException("The call " + name + " is not cancellable.");
        }
        cancelled = true;
    }
}
