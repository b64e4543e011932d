// Stand-in for Minecraft's PlayerList (host, not rebuilt): the online players; login, logout (NBT saved), respawn after death, permission levels.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, CompoundTag> saved = new HashMap<>();
    private final Map<UUID, Integer> permissions = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> m_11314_() { return players; } // getPlayers

    public ServerPlayer m_11259_(UUID uuid) { // getPlayer
        for (ServerPlayer p : players) if (p.m_20148_().equals(uuid)) return p;
        return null;
    }

    public ServerPlayer m_11255_(String name) { // getPlayerByName
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    // host: the permission level of a profile (0 unless set)
    public int permissionLevel(GameProfile profile) { return permissions.getOrDefault(profile.getId(), 0); }
    public void setPermissionLevel(UUID uuid, int level) { permissions.put(uuid, level); } // host

    // host: a player joins: made in the overworld, loaded from `nbt` (or the NBT saved at its last logout), added, PlayerLoggedInEvent posted
    public ServerPlayer login(GameProfile profile, CompoundTag nbt) {
        ServerPlayer online = m_11259_(profile.getId());
        if (online != null) logout(online); // the same profile joining again replaces the one online
        ServerLevel level = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level, profile);
        server.m_129927_().m_11061_(profile);
        player.f_8906_ = new ServerGamePacketListenerImpl(server, player);
        CompoundTag data = nbt != null ? nbt : saved.get(profile.getId());
        if (data != null) player.m_20258_(data);
        else moveToSpawn(player, level);
        players.add(player);
        level.m_7967_(player);
        for (ServerPlayer other : players) {
            if (other == player) continue;
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, other));
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(other, player));
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    // host: a player leaves: PlayerLoggedOutEvent posted, its NBT saved (and returned), taken out of the level
    public CompoundTag logout(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        CompoundTag tag = player.m_20240_(new CompoundTag());
        saved.put(player.m_20148_(), tag);
        players.remove(player);
        player.m_9236_().removeEntity(player);
        player.m_142687_(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        player.f_8906_ = null;
        return tag;
    }

    // respawn: a new ServerPlayer for the same profile and id replaces the old one (Clone, then PlayerRespawnEvent)
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) {
        ServerLevel level = server.m_129783_();
        players.remove(old);
        old.m_9236_().removeEntity(old);
        if (!old.m_213877_()) old.m_142687_(Entity.RemovalReason.DISCARDED);
        ServerPlayer player = new ServerPlayer(server, level, old.m_36316_());
        player.m_20234_(old.m_19879_());
        player.m_9015_(old, keepEverything);
        player.f_8906_ = new ServerGamePacketListenerImpl(server, player);
        moveToSpawn(player, level);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, !keepEverything));
        players.add(player);
        level.addEntity(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
        return player;
    }

    // host: respawns every player that died (called at the end of a server tick)
    public void respawnDead() {
        for (ServerPlayer p : new ArrayList<>(players)) if (!p.m_6084_()) m_11236_(p, false);
    }

    private static void moveToSpawn(ServerPlayer player, ServerLevel level) {
        BlockPos spawn = level.m_220360_();
        player.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0.0F, 0.0F);
    }
}
