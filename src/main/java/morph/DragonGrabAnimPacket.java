/*
 * Network message carrying a player id and a grab flag. On the client it looks up the fake entity
 * kept for that player and starts or stops the grab animation on it. encode writes the id and then
 * the flag, so decode must read them back in that same order.
 */
package morph;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkEvent;

public class DragonGrabAnimPacket {
    private final UUID playerId;
    private final boolean grab;

    public DragonGrabAnimPacket(UUID playerId, boolean grab) {
        this.playerId = playerId;
        this.grab = grab;
    }

    public static void encode(DragonGrabAnimPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.playerId);
        buf.writeBoolean(msg.grab);
    }

    public static DragonGrabAnimPacket decode(FriendlyByteBuf buf) {
        return new DragonGrabAnimPacket(buf.m_130259_(), buf.readBoolean());
    }

    public static void handle(DragonGrabAnimPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The queued work acts only when the message arrived on the client side and does
            // nothing otherwise.
            if (!ctx.get().getDirection().getReceptionSide().isClient()) return;
            Entity fake = RenderHandler.getFakeEntity(msg.playerId);
            // Nothing happens when no fake entity exists for the id or when it is not a
            // LivingEntity.
            if (fake instanceof LivingEntity livingFake) {
                ModdedMorphAnimationBridge.playGrabAnim(livingFake, msg.grab);
            }
        });
        // Marked handled at once, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
