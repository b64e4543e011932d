// Stand-in for Minecraft's ServerboundPlayerActionPacket (host, not rebuilt): a player's block action with position and face.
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

    public Action m_134283_() { return action; } // getAction()

    public BlockPos m_134280_() { return pos; } // getPos()

    public Direction m_134282_() { return direction; } // getDirection()

    @Override public void m_5797_(ServerGamePacketListener listener) { listener.m_7502_(this); }

    public enum Action { STOP_DESTROY_BLOCK }
}
