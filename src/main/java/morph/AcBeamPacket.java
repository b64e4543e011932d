/*
 * Carries one player's beam-channel state from server to client as a UUID, an active flag and a
 * progress value. handle runs on the main thread and, only when received on the client, stores
 * these values in AcBeamClient's per-player cache.
 */
package morph;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: beam channel state for one player's active Alex's Caves beam-boss morph
 * (Tremorzilla's charged beam, Luxtructosaurus's lightning breath). Cached by {@link AcBeamClient}.
 */
public class AcBeamPacket {

    private final UUID playerId;
    private final boolean active;
    /** Charge progress [0,1]. */
    private final float charge;

    /**
     * AcBeamChannel sends charge as (t+1)/50 while charging, so 0.5 at tick 24, then 1 while
     * firing and 0 when the channel stops.
     */
    public AcBeamPacket(UUID playerId, boolean active, float charge) {
        this.playerId = playerId;
        this.active = active;
        this.charge = charge;
    }

    /**
     * The write order here is UUID, boolean, then float, and decode reads in that same order, so
     * adding a field means changing both methods.
     */
    public static void encode(AcBeamPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.playerId);
        buf.writeBoolean(msg.active);
        buf.writeFloat(msg.charge);
    }

    public static AcBeamPacket decode(FriendlyByteBuf buf) {
        return new AcBeamPacket(buf.m_130259_(), buf.readBoolean(), buf.readFloat());
    }

    public static void handle(AcBeamPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (ctx.get().getDirection().getReceptionSide().isClient()) {
                AcBeamClient.onState(msg.playerId, msg.active, msg.charge);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
