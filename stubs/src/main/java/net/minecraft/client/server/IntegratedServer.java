// Stand-in for Minecraft's IntegratedServer (host, not rebuilt): the single-player server running inside the client.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer() {
        super();
    }
}
