// Stand-in for Minecraft's MinecraftServer (host, not rebuilt): the levels, player list and commands; start and the tick loop (ServerTickEvent around each level's tick).
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands;
    private final GameProfileCache profileCache = new GameProfileCache();
    private int tickCount;

    public MinecraftServer() {
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_));
        playerList = new PlayerList(this);
        commands = new Commands();
    }

    // host: the server starts: current server set, commands registered (RegisterCommandsEvent), ServerStartedEvent posted
    public void start() {
        ServerLifecycleHooks.setCurrentServer(this);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    // host: one server tick: ServerTickEvent START, every level's tick, ServerTickEvent END, then the dead respawn
    public void runTick() {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : levels.values()) level.runTick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        playerList.respawnDead();
    }

    // host: the server stops: players logged out, level data saved, no current server
    public void stop() {
        for (var p : new java.util.ArrayList<>(playerList.m_11314_())) playerList.logout(p);
        for (ServerLevel level : levels.values()) level.m_8895_().m_78151_();
        ServerLifecycleHooks.setCurrentServer(null);
    }

    public PlayerList m_6846_() { return playerList; } // getPlayerList
    public Commands m_129892_() { return commands; } // getCommands
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); } // overworld
    public Iterable<ServerLevel> m_129785_() { return levels.values(); } // getAllLevels
    public GameProfileCache m_129927_() { return profileCache; } // getProfileCache
    public void execute(Runnable task) { task.run(); } // the stand-in runs on one thread: a task runs now
    public int m_129921_() { return tickCount; } // getTickCount
    public int m_129944_(GameProfile profile) { return playerList.permissionLevel(profile); } // getProfilePermissions
}
