package morph;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: a claw-grab morph pressed use with an empty hand, so the held mob is dropped.
 */
public class DragonGrabDropPacket {

    public DragonGrabDropPacket() {
    }

    public static void encode(DragonGrabDropPacket msg, FriendlyByteBuf buf) {
    }

    public static DragonGrabDropPacket decode(FriendlyByteBuf buf) {
        return new DragonGrabDropPacket();
    }

    public static void handle(DragonGrabDropPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null || !player.m_6084_() || player.m_5833_()) return;
            MorphCommonEventHandler.dropGrabbedMob(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
