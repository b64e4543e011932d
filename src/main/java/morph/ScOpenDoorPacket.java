/*
 * Sends a door position from client to server. On the server thread, the handler passes that
 * position and the sender to ScOwnerHandler.requestOpenScannerDoor. Apart from dropping a null
 * sender or position, the handler does no checks of its own, so range and ownership rules live in
 * that method.
 */
package morph;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tarama kapısını açma isteği.
 */
public class ScOpenDoorPacket {
    private final BlockPos pos;

    public ScOpenDoorPacket(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(ScOpenDoorPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
    }

    public static ScOpenDoorPacket decode(FriendlyByteBuf buf) {
        return new ScOpenDoorPacket(buf.m_130135_());
    }

    public static void handle(ScOpenDoorPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null || msg.pos == null) return;
            ScOwnerHandler.requestOpenScannerDoor(player, msg.pos);
        });
        ctx.get().setPacketHandled(true);
    }
}
