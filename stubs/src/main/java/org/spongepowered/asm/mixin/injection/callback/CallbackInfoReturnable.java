// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable: only the members this mod calls.
package org.spongepowered.asm.mixin.injection.callback;

/** A CallbackInfo for methods with a result: setting the return value cancels the method with that result. */
public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(String name, boolean cancellable) {
        super(name, cancellable);
    }

    public void setReturnValue(R returnValue) {
        cancel();
        this.returnValue = returnValue;
    }

    public R getReturnValue() {
        return returnValue;
    }

    public double getReturnValueD() {
        return returnValue == null ? 0.0 : ((Number) returnValue).doubleValue();
    }

}
