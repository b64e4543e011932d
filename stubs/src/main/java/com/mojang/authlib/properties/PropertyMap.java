// Stand-in for Mojang's PropertyMap (host, not rebuilt): properties by name, several per name.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PropertyMap {
    private final Map<String, List<Property>> byName = new LinkedHashMap<>();

    /** A copy of the properties under this name (empty if none). */
    public Collection<Property> get(String name) {
        return List.copyOf(byName.getOrDefault(name, List.of()));
    }

    public boolean put(String name, Property property) {
        return byName.computeIfAbsent(name, k -> new ArrayList<>()).add(property);
    }

    public boolean isEmpty() {
        return byName.isEmpty();
    }

    public Set<String> keySet() {
        return Collections.unmodifiableSet(byName.keySet());
    }

    public boolean containsKey(String name) {
        return byName.containsKey(name);
    }

    public Collection<Property> removeAll(String name) {
        List<Property> removed = byName.remove(name);
        return removed == null ? List.of() : removed;
    }

    @Override
    public String toString() {
        return byName.toString();
    }
}
