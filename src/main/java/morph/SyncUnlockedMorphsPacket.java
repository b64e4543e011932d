/*
 * Replaces the client's full set of unlocked morphs: mob types, player morphs and variants. encode
 * writes three sections, each an int count followed by its entries. decode reads them back in the
 * same order and drops entries it cannot resolve. On the client, handle clears all three local
 * collections and then unlocks each received entry, so the client ends up matching the packet. It
 * also asks MorphSkinResolver for the skin of each player morph.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Sync unlocked morphs from server to client
 */
public class SyncUnlockedMorphsPacket {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Set<EntityType<?>> unlockedMorphs;
    private final Set<PlayerMorphData> unlockedPlayerMorphs;
    private final Set<MorphVariant> unlockedVariants;

    /**
     * Used when there are no variants to send, so the variant section goes out with a count of
     * zero.
     */
    public SyncUnlockedMorphsPacket(Set<EntityType<?>> unlockedMorphs, Set<PlayerMorphData> unlockedPlayerMorphs) {
        this(unlockedMorphs, unlockedPlayerMorphs, new HashSet<>());
    }

    public SyncUnlockedMorphsPacket(Set<EntityType<?>> unlockedMorphs, Set<PlayerMorphData> unlockedPlayerMorphs, Set<MorphVariant> unlockedVariants) {
        this.unlockedMorphs = unlockedMorphs;
        this.unlockedPlayerMorphs = unlockedPlayerMorphs;
        // A null variant set becomes an empty set, so encode can always write its size.
        this.unlockedVariants = unlockedVariants != null ? unlockedVariants : new HashSet<>();
    }

    // Mob types only; player morphs and variants start empty
    public SyncUnlockedMorphsPacket(Set<EntityType<?>> unlockedMorphs) {
        this(unlockedMorphs, new HashSet<>(), new HashSet<>());
    }

    /**
     * Wire format: mob count and ids, then player count and NBT compounds, then variant count and
     * id plus NBT pairs. decode must read it in exactly this order.
     */
    public static void encode(SyncUnlockedMorphsPacket msg, FriendlyByteBuf buf) {
        // Sync mob types
        buf.writeInt(msg.unlockedMorphs.size());
        for (EntityType<?> type : msg.unlockedMorphs) {
            buf.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(type));
        }

        // Sync player morphs
        buf.writeInt(msg.unlockedPlayerMorphs.size());
        for (PlayerMorphData data : msg.unlockedPlayerMorphs) {
            buf.m_130079_(data.serializeNBT());
        }

        // Sync unlocked variants
        buf.writeInt(msg.unlockedVariants.size());
        for (MorphVariant variant : msg.unlockedVariants) {
            buf.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(variant.getType()));
            buf.m_130079_(variant.getNbtData());
        }
    }

    public static SyncUnlockedMorphsPacket decode(FriendlyByteBuf buf) {
        // Read mob types
        int size = buf.readInt();
        Set<EntityType<?>> morphs = new HashSet<>();
        for (int i = 0; i < size; i++) {
            ResourceLocation rl = buf.m_130281_();
            // An id with no registered type is still consumed from the buffer before it is
            // dropped, so the sections after it stay aligned.
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(rl);
            if (type != null) {
                morphs.add(type);
            }
        }

        // Read player morphs
        int playerSize = buf.readInt();
        Set<PlayerMorphData> playerMorphs = new HashSet<>();
        for (int i = 0; i < playerSize; i++) {
            CompoundTag tag = buf.m_130260_();
            // A null compound is skipped, so the decoded set may hold fewer players than the count
            // said.
            if (tag != null) {
                playerMorphs.add(PlayerMorphData.deserializeNBT(tag));
            }
        }

        // Read unlocked variants
        int variantSize = buf.readInt();
        Set<MorphVariant> variants = new HashSet<>();
        for (int i = 0; i < variantSize; i++) {
            // The id and the NBT are both read before the checks, keeping the buffer aligned even
            // when the variant is then discarded.
            ResourceLocation rl = buf.m_130281_();
            CompoundTag nbt = buf.m_130260_();
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(rl);
            if (type != null && nbt != null) {
                variants.add(new MorphVariant(type, nbt));
            }
        }

        return new SyncUnlockedMorphsPacket(morphs, playerMorphs, variants);
    }

    /**
     * Does nothing unless the packet is received on the client and mc.f_91074_ is present.
     */
    public static void handle(SyncUnlockedMorphsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (ctx.get().getDirection().getReceptionSide().isClient()) {
                Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91074_ != null) {
                    mc.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                        // All three collections are cleared first, so anything the server no
                        // longer lists disappears from the client.
                        cap.clearUnlockedMorphs(); // Clear old data
                        cap.clearUnlockedPlayers(); // Clear old player data
                        cap.clearUnlockedVariants(); // Clear old variant data
                        
                        // Add all mob types
                        for (EntityType<?> type : msg.unlockedMorphs) {
                            cap.unlock(type);
                        }
                        
                        // Add all player morphs
                        for (PlayerMorphData data : msg.unlockedPlayerMorphs) {
                            cap.unlockPlayer(data);
                            // Ensure skin is resolved
                            MorphSkinResolver.ensureSkin(data);
                        }

                        // Add all variants
                        for (MorphVariant variant : msg.unlockedVariants) {
                            cap.unlockVariant(variant);
                        }
                        // Counts are taken from the capability after the unlocks, so they show
                        // what the client actually stored.
                        LOGGER.debug("[Morph] Client sync: {} mobs, {} players, {} variants", 
                                cap.getUnlockedMorphs().size(), 
                                cap.getUnlockedPlayerMorphs().size(),
                                cap.getUnlockedVariants().size());
                    });
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
