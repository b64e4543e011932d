// Stand-in for Minecraft's User (host, not rebuilt): the signed-in user's name and profile id (offline: no access token).
package net.minecraft.client;

import java.util.UUID;

public class User {
    private final String name;
    private final UUID id;

    public User(String name, UUID id) {
        this.name = name;
        this.id = id;
    }

    public String m_92546_() { // getName
        return name;
    }

    public UUID m_240411_() { // getProfileId
        return id;
    }
}
