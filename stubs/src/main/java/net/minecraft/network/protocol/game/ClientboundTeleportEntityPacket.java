// Stand-in for Minecraft's ClientboundTeleportEntityPacket (host, not rebuilt): an entity's id, position, rotation and ground state at send time.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundTeleportEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final double x, y, z;
    private final float yRot, xRot;
    private final boolean onGround;

    public ClientboundTeleportEntityPacket(Entity entity) {
        id = entity.m_19879_();
        x = entity.m_20185_();
        y = entity.m_20186_();
        z = entity.m_20189_();
        yRot = entity.m_146908_();
        xRot = entity.m_146909_();
        onGround = entity.m_20096_();
    }

    public int m_133545_() { return id; } // getId()

    public double m_133546_() { return x; } // getX()

    public double m_133547_() { return y; } // getY()

    public double m_133548_() { return z; } // getZ()

    public float yRot() { return yRot; }

    public float xRot() { return xRot; }

    public boolean m_133551_() { return onGround; } // isOnGround()

    @Override public void m_5797_(ClientGamePacketListener listener) { listener.m_6829_(this); }
}
