// Stand-in for Mojang's GameProfile (host, not rebuilt): a player's UUID, name and properties (skin textures).
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

import com.mojang.authlib.properties.PropertyMap;

public class GameProfile {
    private final UUID id;
    private final String name;
    private final PropertyMap properties = new PropertyMap();

    public GameProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) throw new IllegalArgumentException("Name and ID cannot both be blank");
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PropertyMap getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GameProfile p && Objects.equals(id, p.id) && Objects.equals(name, p.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "GameProfile[id=" + id + ", name=" + name + ", properties=" + properties + "]";
    }
}
