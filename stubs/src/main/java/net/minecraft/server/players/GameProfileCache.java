// Stand-in for Minecraft's GameProfileCache (host, not rebuilt): the profiles of the players seen, by UUID.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
    private final Map<UUID, GameProfile> byUuid = new HashMap<>();

    public void m_11061_(GameProfile profile) { byUuid.put(profile.getId(), profile); } // add
    public Optional<GameProfile> m_11002_(UUID uuid) { return Optional.ofNullable(byUuid.get(uuid)); } // get
}
