// Stand-in for Minecraft's ServerboundPlayerActionPacket (host, not rebuilt): a player's block action with position and face (no server handler in the stand-in).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;

public class ServerboundPlayerActionPacket implements Packet<ServerGamePacketListener> {
    private final Action action;
    private final BlockPos pos;
    private final Direction direction;

    public ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction) {
        this.action = action;
        this.pos = pos;
        this.direction = direction;
    }

    @Override public void m_5797_(ServerGamePacketListener listener) {
    }

    @Override public String toString() { return "PlayerAction[" + action + " " + pos + " " + direction + "]"; }

    public enum Action { STOP_DESTROY_BLOCK }
}
