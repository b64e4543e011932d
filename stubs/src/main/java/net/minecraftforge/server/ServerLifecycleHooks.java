// Stand-in for Forge's ServerLifecycleHooks (host, not rebuilt): the running server, set by the server when it starts and stops.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Host: the server calls this with itself when it starts, and with null when it stops. */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
