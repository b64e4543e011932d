// Stand-in for Mixin's CallbackInfo (host, not rebuilt): the handle an injected callback may cancel.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;

    public CallbackInfo(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    public boolean isCancellable() {
        return cancellable;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        if (!cancellable) throw new IllegalStateException("The callback " + name + " is not cancellable");
        cancelled = true;
    }
}
