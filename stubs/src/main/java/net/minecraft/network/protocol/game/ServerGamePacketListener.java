// Stand-in for Minecraft's ServerGamePacketListener (host, not rebuilt): the server's handler of game packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
}
