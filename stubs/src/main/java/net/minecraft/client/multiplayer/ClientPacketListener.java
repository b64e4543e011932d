// Stand-in for Minecraft's ClientPacketListener (host, not rebuilt): the client's connection; vanilla packets sent are kept in a list (no server-side handler in the stand-in).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {
    public final List<Packet<?>> sent = new ArrayList<>(); // host

    public void m_104955_(Packet<?> packet) { // send
        sent.add(packet);
    }
}
