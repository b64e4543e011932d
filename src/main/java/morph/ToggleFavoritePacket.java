/*
 * Carries a favorite toggle for one morph from client to server, either a player morph identified
 * by name or a mob morph identified by entity registry id. A leading boolean selects the form, and
 * decode reads the same layout that encode writes. On the server, handle toggles the matching
 * entry in the sender's morph capability. It then sends that player a SyncFavoritesPacket built
 * from the capability, even when no entry matched.
 */
package morph;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

public class ToggleFavoritePacket {

    private final ResourceLocation mobType;
    private final boolean isPlayerMorph;
    private final String playerName;

    public ToggleFavoritePacket(ResourceLocation mobType) {
        this.mobType = mobType;
        this.isPlayerMorph = false;
        this.playerName = null;
    }

    public ToggleFavoritePacket(String playerName) {
        this.mobType = null;
        this.isPlayerMorph = true;
        this.playerName = playerName;
    }

    public static void encode(ToggleFavoritePacket msg, FriendlyByteBuf buf) {
        // The flag is written first because decode reads it first to pick a branch, so the two
        // methods must keep the same field order.
        buf.writeBoolean(msg.isPlayerMorph);
        if (msg.isPlayerMorph) {
            buf.m_130070_(msg.playerName != null ? msg.playerName : "");
        } else {
            // A null mob type is encoded as minecraft:air, so it decodes as a mob packet for that
            // id and goes through the registry lookup in handle.
            buf.m_130085_(msg.mobType != null ? msg.mobType : ResourceLocation.fromNamespaceAndPath("minecraft", "air"));
        }
    }

    public static ToggleFavoritePacket decode(FriendlyByteBuf buf) {
        boolean isPlayer = buf.readBoolean();
        if (isPlayer) {
            return new ToggleFavoritePacket(buf.m_130277_());
        }
        return new ToggleFavoritePacket(buf.m_130281_());
    }

    public static void handle(ToggleFavoritePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                // Only the first unlocked player morph whose name matches is toggled, because the
                // loop breaks after it.
                if (msg.isPlayerMorph && msg.playerName != null) {
                    // Find the player morph data in the unlocked list to toggle
                    for (PlayerMorphData data : cap.getUnlockedPlayerMorphs()) {
                        if (data.getPlayerName().equals(msg.playerName)) {
                            cap.toggleFavorite(data);
                            break;
                        }
                    }
                } else if (msg.mobType != null) {
                    EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(msg.mobType);
                    if (type != null) {
                        cap.toggleFavorite(type);
                    }
                }

                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    SyncFavoritesPacket.fromCapability(cap));
            });
        });
        // The packet is marked handled right away, while the queued lambda runs later.
        ctx.get().setPacketHandled(true);
    }
}
