// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable: only the members this mod calls.
package org.spongepowered.asm.mixin.injection.callback;

/** A CallbackInfo for methods with a result: setting the return value cancels the method with that result. */
public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(String name, boolean cancellable) {
        super(name, cancellable);
    }

    public CallbackInfoReturnable(String name, boolean cancellable, R returnValue) {
        super(name, cancellable);
        this.returnValue = returnValue;
    }

    public void setReturnValue(R returnValue) {
        cancel();
        this.returnValue = returnValue;
    }

    public R getReturnValue() {
        return returnValue;
    }

    public byte getReturnValueB() {
        return returnValue == null ? 0 : ((Number) returnValue).byteValue();
    }

    public char getReturnValueC() {
        return returnValue == null ? 0 : (Character) returnValue;
    }

    public double getReturnValueD() {
        return returnValue == null ? 0.0 : ((Number) returnValue).doubleValue();
    }

    public float getReturnValueF() {
        return returnValue == null ? 0.0F : ((Number) returnValue).floatValue();
    }

    public int getReturnValueI() {
        return returnValue == null ? 0 : ((Number) returnValue).intValue();
    }

    public long getReturnValueJ() {
        return returnValue == null ? 0L : ((Number) returnValue).longValue();
    }

    public boolean getReturnValueZ() {
        return returnValue != null && (Boolean) returnValue;
    }
}
