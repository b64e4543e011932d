package morph;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: the Sculptor morph's use key (empty hand) was pressed or released.
 */
public class SculptorInputPacket {
    private final boolean useHeld;

    public SculptorInputPacket(boolean useHeld) {
        this.useHeld = useHeld;
    }

    public static void encode(SculptorInputPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.useHeld);
    }

    public static SculptorInputPacket decode(FriendlyByteBuf buf) {
        return new SculptorInputPacket(buf.readBoolean());
    }

    public static void handle(SculptorInputPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            MorphCommonEventHandler.onSculptorUseInput(player, msg.useHeld);
        });
        ctx.get().setPacketHandled(true);
    }
}
