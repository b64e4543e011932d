// Stand-in for Minecraft's Packet (host, not rebuilt): a message that its receiving listener handles.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void m_5797_(T listener); // handle(listener)
}
