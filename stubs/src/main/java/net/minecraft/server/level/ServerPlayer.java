// Stand-in for Minecraft's ServerPlayer (host, not rebuilt): the server's player with its server, level, connection and game mode, and what a respawn copies from the old player.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_; // server
    public ServerGamePacketListenerImpl f_8906_; // connection (set by the PlayerList when the player joins)
    private boolean creative, spectator;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); } // serverLevel
    @Override public MinecraftServer m_20194_() { return f_8924_; } // getServer
    @Override public boolean m_7500_() { return creative; } // isCreative
    @Override public boolean m_5833_() { return spectator; } // isSpectator

    // host: switch game mode (creative: may fly, instant build, invulnerable)
    public void setGameMode(boolean creative, boolean spectator) {
        this.creative = creative;
        this.spectator = spectator;
        m_150110_().f_35937_ = creative;
        m_150110_().f_35934_ = creative || spectator;
        m_150110_().f_35936_ = creative || spectator;
        if (!m_150110_().f_35936_) m_150110_().f_35935_ = false;
        m_6885_();
    }

    public void m_213846_(Component message) { m_5661_(message, false); } // sendSystemMessage

    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) { // teleportTo(level, ...)
        if (level != m_9236_()) setLevel(level);
        m_7678_(x, y, z, yRot, xRot);
    }

    public void m_9015_(ServerPlayer that, boolean keepEverything) { // restoreFrom: what a respawned player keeps
        setGameMode(that.creative, that.spectator);
        if (keepEverything) {
            Inventory from = that.m_150109_(), to = m_150109_();
            for (int i = 0; i < from.m_6643_(); i++) to.m_6836_(i, from.m_8020_(i));
            to.f_35977_ = from.f_35977_;
            m_21153_(that.m_21223_());
        }
        if (that.getPersistentData().m_128441_("PlayerPersisted"))
            getPersistentData().m_128365_("PlayerPersisted", that.getPersistentData().m_128469_("PlayerPersisted").m_6426_());
    }
}
