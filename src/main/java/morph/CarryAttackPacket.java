package morph;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: attack pressed while carrying and not aiming at an entity, so the carried
 * mob is punched.
 */
public class CarryAttackPacket {

    public CarryAttackPacket() {
    }

    public static void encode(CarryAttackPacket msg, FriendlyByteBuf buf) {
    }

    public static CarryAttackPacket decode(FriendlyByteBuf buf) {
        return new CarryAttackPacket();
    }

    public static void handle(CarryAttackPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            MorphCommonEventHandler.onCarryAttackPacket(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
