/*
 * Server-to-client message with a player UUID and an int array of held block states. Encoding
 * writes the UUID, the count and then each state. Decoding reads back at most 4 states, and the
 * client handler passes them to MutantMonsterBridge.applyHeldBlocks for that player's fake entity.
 */
package morph;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C: bir Mutant morph oyuncusunun elinde tuttugu blok durumlarini istemciye
 * iletir. Decode en fazla 4 durum okur.
 */
public class MutantHeldBlocksPacket {

    private final UUID playerId;
    private final int[] states;

    public MutantHeldBlocksPacket(UUID playerId, int[] states) {
        this.playerId = playerId;
        // A null array becomes empty, so encode can always write a length.
        this.states = states == null ? new int[0] : states;
    }

    public static void encode(MutantHeldBlocksPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.playerId);
        // The count goes before the states so decode knows how many to read.
        buf.m_130130_(msg.states.length);
        for (int s : msg.states) buf.m_130130_(s);
    }

    public static MutantHeldBlocksPacket decode(FriendlyByteBuf buf) {
        UUID id = buf.m_130259_();
        int n = buf.m_130242_();
        // n'i 0..4 araligina kirp
        int usable = Math.max(0, Math.min(n, 4));
        int[] states = new int[usable];
        for (int i = 0; i < usable; i++) {
            states[i] = buf.m_130242_();
        }
        return new MutantHeldBlocksPacket(id, states);
    }

    public static void handle(MutantHeldBlocksPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Ignored if received on the server side.
            if (!ctx.get().getDirection().getReceptionSide().isClient()) return;
            Entity fake = RenderHandler.getFakeEntity(msg.playerId);
            // States are applied only when the player's fake entity exists and is living.
            if (fake instanceof LivingEntity le) {
                MutantMonsterBridge.applyHeldBlocks(msg.playerId, le, msg.states);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
