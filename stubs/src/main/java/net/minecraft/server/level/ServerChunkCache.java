// Stand-in for Minecraft's ServerChunkCache (host, not rebuilt): the entity-packet broadcast the mod calls; the client's copies are synced each client tick instead.
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ServerChunkCache {
    private final ServerLevel level;

    ServerChunkCache(ServerLevel level) { this.level = level; }

    public void m_8394_(Entity entity, Packet<?> packet) {} // broadcast: nothing to send
}
