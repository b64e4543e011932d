/*
 * Moves a player's favorite mobs and favorite player morphs inside one NBT tag. fromCapability
 * builds the tag on the sending side, and encode and decode carry it whole. On the client, handle
 * clears the local favorites and then replays each entry through toggleFavorite. A malformed or
 * unknown entry is skipped on its own, so the rest still loads.
 */
package morph;

import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class SyncFavoritesPacket {
    private final CompoundTag favoritesData;

    public SyncFavoritesPacket(CompoundTag favoritesData) {
        this.favoritesData = favoritesData;
    }

    public static void encode(SyncFavoritesPacket msg, FriendlyByteBuf buf) {
        buf.m_130079_(msg.favoritesData);
    }

    public static SyncFavoritesPacket decode(FriendlyByteBuf buf) {
        return new SyncFavoritesPacket(buf.m_130260_());
    }

    /**
     * The tag holds "favoriteMobs", a list of entity id strings, and "favoritePlayers", a list of
     * serialized PlayerMorphData compounds. These are the keys handle reads back.
     */
    public static SyncFavoritesPacket fromCapability(IMorphCapability cap) {
        CompoundTag tag = new CompoundTag();
        
        // Save favorite mobs
        ListTag mobList = new ListTag();
        for (ResourceLocation rl : cap.getFavoriteMobs()) {
            mobList.add(StringTag.m_129297_(rl.toString()));
        }
        tag.m_128365_("favoriteMobs", mobList);

        // Save favorite players
        ListTag playerList = new ListTag();
        Set<UUID> favPlayers = cap.getFavoritePlayers();
        // Favorite players are written only if they also appear among the unlocked player morphs,
        // because the full morph data comes from there. A favorite UUID with no unlocked entry is
        // dropped.
        for (PlayerMorphData data : cap.getUnlockedPlayerMorphs()) {
            if (favPlayers.contains(data.getPlayerUUID())) {
                playerList.add(data.serializeNBT());
            }
        }
        tag.m_128365_("favoritePlayers", playerList);

        return new SyncFavoritesPacket(tag);
    }

    public static void handle(SyncFavoritesPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The body runs only when the packet is received on the client, so a server-side
            // arrival changes nothing.
            if (ctx.get().getDirection().getReceptionSide().isClient()) {
                Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91074_ != null) {
                    mc.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                        // Clearing before the replay makes the result mirror the packet, instead
                        // of toggling against whatever favorites were already stored.
                        cap.clearFavorites();

                        CompoundTag tag = msg.favoritesData;
                        if (tag != null) {
                            // Read favorite mobs
                            if (tag.m_128425_("favoriteMobs", 9)) {
                                ListTag list = tag.m_128437_("favoriteMobs", 8);
                                for (int i = 0; i < list.size(); i++) {
                                    try {
                                        // An id that does not parse, or names an unregistered
                                        // type, is skipped. Its own catch keeps it from stopping
                                        // the loop.
                                        ResourceLocation rl = ResourceLocation.m_135820_(list.m_128778_(i));
                                        if (rl != null && ForgeRegistries.ENTITY_TYPES.containsKey(rl)) {
                                            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(rl);
                                            if (type != null) {
                                                cap.toggleFavorite(type);
                                            }
                                        }
                                    } catch (Exception ignored) {}
                                }
                            }

                            // Read favorite players
                            if (tag.m_128425_("favoritePlayers", 9)) {
                                ListTag list = tag.m_128437_("favoritePlayers", 10);
                                for (int i = 0; i < list.size(); i++) {
                                    try {
                                        // A compound that fails to deserialize is skipped on its
                                        // own, like the mob entries above.
                                        PlayerMorphData data = PlayerMorphData.deserializeNBT(list.m_128728_(i));
                                        cap.toggleFavorite(data);
                                    } catch (Exception ignored) {}
                                }
                            }
                        }
                    });
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
