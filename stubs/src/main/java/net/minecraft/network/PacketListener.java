// Stand-in for Minecraft's PacketListener (host, not rebuilt): the side that handles packets.
package net.minecraft.network;

public interface PacketListener {
}
