// Stand-in for Minecraft's CommandSourceStack (host, not rebuilt): who runs a command (entity, server, level, permission level); feedback goes to the console.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final Entity entity;
    private final MinecraftServer server;
    private final ServerLevel level;
    private final int permissionLevel;

    /** Host: a source for this entity (may be null: the console) on this server, with its permission level (0..4). */
    public CommandSourceStack(Entity entity, MinecraftServer server, int permissionLevel) {
        this.entity = entity;
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.level = entity != null && entity.m_9236_() instanceof ServerLevel l ? l : server == null ? null : server.m_129783_();
    }

    public boolean m_6761_(int level) { // hasPermission
        return permissionLevel >= level;
    }

    public Entity m_81373_() { // getEntity
        return entity;
    }

    public ServerPlayer m_230896_() { // getPlayer
        return entity instanceof ServerPlayer p ? p : null;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException { // getPlayerOrException
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public MinecraftServer m_81377_() { // getServer
        return server;
    }

    public ServerLevel m_81372_() { // getLevel
        return level;
    }

    public void m_288197_(Supplier<Component> message, boolean allowLogging) { // sendSuccess
        System.out.println(message.get().getString());
    }

    public void m_81352_(Component message) { // sendFailure
        System.out.println(message.getString());
    }
}
