// Stand-in for Forge's Event (host, not rebuilt): cancel flag (only on @Cancelable events) and result (for @HasResult events).
package net.minecraftforge.eventbus.api;

public class Event {
    public enum Result { DENY, DEFAULT, ALLOW }

    private boolean canceled;
    private Result result = Result.DEFAULT;

    public Event() { }

    public boolean isCancelable() {
        return marked(getClass(), Cancelable.class);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable())
            throw new UnsupportedOperationException("setCanceled on a non-cancelable event: " + getClass().getName());
        canceled = cancel;
    }

    public boolean hasResult() {
        return marked(getClass(), HasResult.class);
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result value) {
        result = value;
    }

    // The marker counts on the class or any superclass (subclasses of a cancelable event stay cancelable).
    private static boolean marked(Class<?> c, Class<? extends java.lang.annotation.Annotation> marker) {
        for (; c != null && c != Object.class; c = c.getSuperclass())
            if (c.isAnnotationPresent(marker)) return true;
        return false;
    }
}
