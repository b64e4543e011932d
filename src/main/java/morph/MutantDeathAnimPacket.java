/*
 * Server-to-client message carrying a player UUID and an effect code. On the client, the handler
 * looks up that player's fake entity through RenderHandler and, when it is a LivingEntity, passes
 * the player, entity and code to MutantMonsterBridge.applyFx.
 */
package morph;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C: bir Mutant morph oyuncusunun sahte entity'sinde efekt tetikler.
 */
public class MutantDeathAnimPacket {

    private final UUID playerId;
    /** Efekt kodu; varsayilan 0. */
    private final int fx;

    /**
     * Effect code 0 is used when none is given.
     */
    public MutantDeathAnimPacket(UUID playerId) { this(playerId, 0); }

    public MutantDeathAnimPacket(UUID playerId, int fx) {
        this.playerId = playerId;
        this.fx = fx;
    }

    public static void encode(MutantDeathAnimPacket msg, FriendlyByteBuf buf) {
        // UUID first, then the effect int; decode mirrors this order.
        buf.m_130077_(msg.playerId);
        buf.m_130130_(msg.fx);
    }

    public static MutantDeathAnimPacket decode(FriendlyByteBuf buf) {
        return new MutantDeathAnimPacket(buf.m_130259_(), buf.m_130242_());
    }

    public static void handle(MutantDeathAnimPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Ignored if received on the server side.
            if (!ctx.get().getDirection().getReceptionSide().isClient()) return;
            Entity fake = RenderHandler.getFakeEntity(msg.playerId);
            // No effect is applied when the player has no fake entity or it is not living.
            if (fake instanceof LivingEntity le) {
                MutantMonsterBridge.applyFx(msg.playerId, le, msg.fx);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
