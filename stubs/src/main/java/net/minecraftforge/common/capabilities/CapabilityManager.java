// Stand-in for Forge's CapabilityManager (host, not rebuilt): one Capability per type name, marked registered by RegisterCapabilitiesEvent.
package net.minecraftforge.common.capabilities;

import java.util.HashMap;
import java.util.Map;

public class CapabilityManager {
    private static final Map<String, Capability<?>> CAPS = new HashMap<>();

    public static <T> Capability<T> get(CapabilityToken<T> token) {
        return get(token.getType(), false);
    }

    @SuppressWarnings("unchecked")
    static synchronized <T> Capability<T> get(String type, boolean register) {
        Capability<T> cap = (Capability<T>) CAPS.computeIfAbsent(type.intern(), Capability::new);
        if (register) cap.registered = true;
        return cap;
    }
}
