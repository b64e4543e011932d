/*
 * Sends two shifter flags from server to client, the shifter state and whether it has been
 * decided, and writes them into the client player's morph capability. The flags travel as two
 * booleans in a fixed order. handle queues the write on the game thread and runs it only on the
 * client distribution.
 */
package morph;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sunucu→istemci şifter durumu eşitlemesi (şifter + karar verildi bayrakları).
 */
public class SyncShifterPacket {
    private final boolean shifter;
    private final boolean decided;

    public SyncShifterPacket(boolean shifter, boolean decided) {
        this.shifter = shifter;
        this.decided = decided;
    }

    public boolean isShifter() {
        return shifter;
    }

    public boolean isDecided() {
        return decided;
    }

    public static void encode(SyncShifterPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.shifter);
        buf.writeBoolean(msg.decided);
    }

    public static SyncShifterPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so shifter is read first, matching the order in
        // encode.
        return new SyncShifterPacket(buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(SyncShifterPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                Minecraft mc = Minecraft.m_91087_();
                // Without the mc.f_91074_ object there is no capability to update, and the packet
                // is ignored.
                if (mc.f_91074_ == null) return;
                mc.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                    cap.setShifter(msg.shifter);
                    cap.setShifterDecided(msg.decided);
                });
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
