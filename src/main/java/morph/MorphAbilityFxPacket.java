package morph;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → Client packet that asks the client to render a one-shot FX for a
 * morph ability (e.g. Sonic Boom launch, Guardian Beam start/stop).
 *
 * <p>Carries the shooter's entity id, an optional target id (for lock-on FX),
 * and an FX type discriminator.</p>
 */
public class MorphAbilityFxPacket {

    /** Shooter fired a sonic boom at {@link #targetId} (or straight forward if id &lt; 0). */
    public static final int FX_SONIC_BOOM = 0;
    /** Shooter started continuously channeling a beam at {@link #targetId}. */
    public static final int FX_GUARDIAN_LASER_START = 1;
    /** Shooter stopped channeling the beam. */
    public static final int FX_GUARDIAN_LASER_STOP = 2;

    final int shooterId;
    /**
     * The handler treats any negative value as "no target" for sonic boom.
     */
    final int targetId;   // negative when no target / not applicable
    final int fxType;     // one of the FX_* constants

    public MorphAbilityFxPacket(int shooterId, int targetId, int fxType) {
        this.shooterId = shooterId;
        this.targetId = targetId;
        this.fxType = fxType;
    }

    /**
     * Write order must match the read order in decode.
     */
    public static void encode(MorphAbilityFxPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.shooterId);
        buf.writeInt(msg.targetId);
        buf.writeInt(msg.fxType);
    }

    public static MorphAbilityFxPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the fields are read back as shooterId,
        // targetId, fxType.
        return new MorphAbilityFxPacket(buf.readInt(), buf.readInt(), buf.readInt());
    }

    public static void handle(MorphAbilityFxPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Queued onto the main thread because the handler reads the client level and spawns
        // particles.
        ctx.get().enqueueWork(() -> {
            // Received on the server side, the packet is ignored.
            if (ctx.get().getDirection().getReceptionSide().isClient()) {
                MorphAbilityFxHandler.onFxPacket(msg);
            }
        });
        // Marked handled at once, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
