/*
 * Client-to-server request for the current Mutant morph's action: a byte code plus a slot int,
 * written and read in that order. On the server the handler checks the sender and the morph
 * permission. It then takes the path of the morph's entity-type registry key and passes it to the
 * matching MutantMorphHandler method. The slot matters only for throwing a held block.
 */
package morph;

import java.util.function.Supplier;

import morph.handler.MutantMorphHandler;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Client -> server: mevcut Mutant morph'unun saldiri/yetenek eylemi.
 */
public class MutantActionPacket {

    /**
     * Action codes carried in the first byte; any code other than 1, 2 or 3 is handled as primary.
     */
    public static final byte ACTION_PRIMARY = 0;
    public static final byte ACTION_SECONDARY = 1;
    public static final byte ACTION_JUMP = 2;
    /** Eldeki blogu firlat. */
    public static final byte ACTION_THROW = 3;

    private final byte action;
    /** ACTION_THROW icin slot; varsayilan -1, digerleri yok sayar. */
    private final int slot;

    /**
     * Actions other than throw are sent with slot -1.
     */
    public MutantActionPacket(byte action) { this(action, -1); }

    public MutantActionPacket(byte action, int slot) {
        this.action = action;
        this.slot = slot;
    }

    public static void encode(MutantActionPacket msg, FriendlyByteBuf buf) {
        // The byte goes first and then the slot; decode reads them back in the same order.
        buf.writeByte(msg.action);
        buf.m_130130_(msg.slot);
    }

    public static MutantActionPacket decode(FriendlyByteBuf buf) {
        return new MutantActionPacket(buf.readByte(), buf.m_130242_());
    }

    public static void handle(MutantActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Work is dropped if the packet arrives on the client side.
            if (!ctx.get().getDirection().getReceptionSide().isServer()) return;
            ServerPlayer sender = ctx.get().getSender();
            // Nothing happens for a missing sender, when m_6084_ is false, or when m_5833_ is
            // true.
            if (sender == null || !sender.m_6084_() || sender.m_5833_()) return;
            sender.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                // Morph izni yoksa teknikler sunucu tarafinda da calismasin.
                if (!ShifterGate.canMorph(cap)) { ShifterGate.deny(sender); return; }
                if (cap.getCurrentMorph() == null) return;
                ResourceLocation morphRl = ForgeRegistries.ENTITY_TYPES.getKey(cap.getCurrentMorph());
                if (morphRl == null) return;
                // Only the path of the registry key is passed on; the namespace is dropped, so the
                // handlers pick behaviour by path alone.
                String type = morphRl.m_135815_();
                if (msg.action == ACTION_SECONDARY) {
                    // Bakilan hedef (4 blok menzil).
                    net.minecraft.world.entity.Entity lookEnt =
                            MutantMorphHandler.findLookTarget(sender, 4.0D);
                    MutantMorphHandler.secondary(sender, type, lookEnt);
                } else if (msg.action == ACTION_JUMP) {
                    MutantMorphHandler.jumpAttack(sender, type);
                } else if (msg.action == ACTION_THROW) {
                    MutantMorphHandler.throwHeldBlock(sender, msg.slot);
                } else {
                    MutantMorphHandler.primary(sender, type);
                }
            });
        });
        // Marked handled right away, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
