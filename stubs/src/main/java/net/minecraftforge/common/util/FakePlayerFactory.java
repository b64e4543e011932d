// Stand-in for Forge's FakePlayerFactory (host, not rebuilt): one FakePlayer per level and profile, made on first request.
package net.minecraftforge.common.util;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

public class FakePlayerFactory {
    private static final GameProfile MINECRAFT = new GameProfile(UUID.nameUUIDFromBytes("[Minecraft]".getBytes(StandardCharsets.UTF_8)), "[Minecraft]");
    private static final Map<List<Object>, FakePlayer> PLAYERS = new HashMap<>();

    public static FakePlayer getMinecraft(ServerLevel level) {
        return get(level, MINECRAFT);
    }

    public static synchronized FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(List.of(level, profile), k -> new FakePlayer(level, profile));
    }
}
