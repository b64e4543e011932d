/*
 * Sends a biomass value and three upgrade levels from server to client. encode and decode must
 * keep the same order, one double then three ints, or every later field shifts. handle queues the
 * update onto the game thread and runs it only on the client distribution. It copies the four
 * values into the local morph capability when mc.f_91074_ is present and the capability is
 * IMorphCapability.Impl.
 */
package morph;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sync biomass from server to client
 */
public class SyncBiomassPacket {
    private final double biomass;
    private final int upgradeCapacity;
    private final int upgradeAbsorption;
    private final int upgradeRegen;

    public SyncBiomassPacket(double biomass, int upgradeCapacity, int upgradeAbsorption, int upgradeRegen) {
        this.biomass = biomass;
        this.upgradeCapacity = upgradeCapacity;
        this.upgradeAbsorption = upgradeAbsorption;
        this.upgradeRegen = upgradeRegen;
    }

    public static void encode(SyncBiomassPacket msg, FriendlyByteBuf buf) {
        buf.writeDouble(msg.biomass);
        buf.writeInt(msg.upgradeCapacity);
        buf.writeInt(msg.upgradeAbsorption);
        buf.writeInt(msg.upgradeRegen);
    }

    public static SyncBiomassPacket decode(FriendlyByteBuf buf) {
        double biomass = buf.readDouble();
        int upgradeCapacity = buf.readInt();
        int upgradeAbsorption = buf.readInt();
        int upgradeRegen = buf.readInt();
        return new SyncBiomassPacket(biomass, upgradeCapacity, upgradeAbsorption, upgradeRegen);
    }

    public static void handle(SyncBiomassPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves the capability writes off the network thread onto the main game
        // thread.
        ctx.get().enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91074_ != null) {
                    mc.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                         // The setters exist only on the Impl class, so any other capability
                         // implementation is left unchanged.
                         if (cap instanceof IMorphCapability.Impl impl) {
                             impl.setBiomass(msg.biomass);
                             impl.setUpgradeCapacity(msg.upgradeCapacity);
                             impl.setUpgradeAbsorption(msg.upgradeAbsorption);
                             impl.setUpgradeRegen(msg.upgradeRegen);
                         }
                    });
                }
            });
        });
        // The packet is marked handled at once, even though the queued work runs later.
        ctx.get().setPacketHandled(true);
    }
}
