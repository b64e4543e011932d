// Stand-in for Mixin's CallbackInfoReturnable (host, not rebuilt): a callback handle that can also set the method's return value.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(String name, boolean cancellable) {
        super(name, cancellable);
    }

    /** Sets the value the target returns, which ends the target method (a cancel). */
    public void setReturnValue(R value) {
        cancel();
        returnValue = value;
    }

    public R getReturnValue() {
        return returnValue;
    }

    public boolean getReturnValueZ() {
        return returnValue != null && (Boolean) returnValue;
    }
}
