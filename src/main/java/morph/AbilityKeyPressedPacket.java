package morph;

import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Sent from the client to the server for the ability key: a press, an unpress, or a release that
 * carries the charge hold length.
 */
public class AbilityKeyPressedPacket {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final boolean pressed;
    /** How long the key was held, sent along with a release. */
    private final int holdTicks;
    /** True when this packet reports the key being released after a charge. */
    private final boolean released;

    /**
     * A plain press or unpress, with no hold length and not marked as a release.
     */
    public AbilityKeyPressedPacket(boolean pressed) {
        this(pressed, 0, false);
    }

    public AbilityKeyPressedPacket(boolean pressed, int holdTicks, boolean released) {
        this.pressed = pressed;
        this.holdTicks = holdTicks;
        this.released = released;
    }

    /**
     * The write order must match decode exactly: pressed, holdTicks, released.
     */
    public static void encode(AbilityKeyPressedPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.pressed);
        buf.m_130130_(msg.holdTicks);
        buf.writeBoolean(msg.released);
    }

    public static AbilityKeyPressedPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the reads happen in the order encode wrote
        // them.
        return new AbilityKeyPressedPacket(buf.readBoolean(), buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(AbilityKeyPressedPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The body runs later on the main thread. The handled flag is set straight away, outside
        // the lambda.
        ctx.get().enqueueWork(() -> {
            if (ctx.get().getDirection().getReceptionSide().isServer()) {
                ServerPlayer player = ctx.get().getSender();
                if (player != null) {
                    // Ignore packets from dead or spectating players
                    if (!player.m_6084_() || player.m_5833_()) {
                        LOGGER.warn("Invalid ability key packet from dead/spectator player: {}",
                            player.m_7755_().getString());
                        return;
                    }
                    
                    player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                        .ifPresent(cap -> {
                            // A release is handled before the canMorph gate, so its hold length is
                            // recorded even for a player whose press would be refused.
                            if (msg.released) {
                                // A release only records the hold length for the charge.
                                BerkChargeState.setPendingRelease(player.m_20148_(), msg.holdTicks);
                                return;
                            }
                            // Players who can't use morphs are refused with a message.
                            if (!ShifterGate.canMorph(cap)) {
                                ShifterGate.deny(player);
                                return;
                            }
                            // Only forward the key state when a morph is active on the server for
                            // this player.
                            if (cap.getCurrentMorph() != null) {
                                MorphManager.setAbilityKeyPressed(player.m_20148_(), msg.pressed);
                            } else {
                                LOGGER.debug("Ability key pressed but player has no active morph: {}",
                                    player.m_7755_().getString());
                            }
                        });
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
