// Stand-in for Minecraft's ClientboundTeleportEntityPacket (host, not rebuilt): an entity's id, position and rotation at send time (the stand-in's client copies positions itself, so handling does nothing).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundTeleportEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final double x, y, z;
    private final float yRot, xRot;

    public ClientboundTeleportEntityPacket(Entity entity) {
        id = entity.m_19879_();
        x = entity.m_20185_();
        y = entity.m_20186_();
        z = entity.m_20189_();
        yRot = entity.m_146908_();
        xRot = entity.m_146909_();
    }

    @Override public void m_5797_(ClientGamePacketListener listener) {
    }

    @Override public String toString() {
        return "TeleportEntity[id=" + id + ", " + x + ", " + y + ", " + z + ", yRot=" + yRot + ", xRot=" + xRot + "]";
    }
}
