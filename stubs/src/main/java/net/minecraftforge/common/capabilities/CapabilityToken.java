// Stand-in for Forge's CapabilityToken (host, not rebuilt): captures the capability type from the anonymous subclass' generic.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class CapabilityToken<T> {
    protected final String getType() {
        Type t = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        if (t instanceof ParameterizedType p) t = p.getRawType();
        return t instanceof Class<?> c ? c.getName() : t.getTypeName();
    }

    @Override
    public String toString() {
        return "CapabilityToken[" + getType() + "]";
    }
}
