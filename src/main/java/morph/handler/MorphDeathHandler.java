package morph.handler;

import com.mojang.logging.LogUtils;

import morph.BiomassHandler;
import morph.CobblemonSupport;
import morph.Config;
import morph.IMorphCapability;
import morph.MorphCapabilityProvider;
import morph.MorphMode;
import morph.MorphVariant;
import morph.NetworkHandler;
import morph.PlayerMorphData;
import morph.SyncUnlockedMorphsPacket;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Server-side handler for morph unlocking through mob kills.
 * <p>
 * Listens for {@link LivingDeathEvent} events and unlocks morphs when the player
 * kills a mob while in CLASSIC mode. Handles both regular entity morphs and
 * player morphs (for PvP kills). Also processes variant unlocking and updates
 * player biomass.
 * </p>
 * <p>
 * <strong>Side:</strong> Server thread or common. Ensure server-only logic runs
 * server-side.
 * </p>
 */
@Mod.EventBusSubscriber(modid = "morphosof")
public class MorphDeathHandler {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * HIGH priority runs this before NORMAL listeners for the same death.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDeath(LivingDeathEvent event) {
        // Step 1: Basic type validation
        if (!(event.getEntity() instanceof LivingEntity)) return;

        LivingEntity deadEntity = (LivingEntity) event.getEntity();
        EntityType<?> deadType = deadEntity.m_6095_();

        // Skip filtered entity types
        if (deadType == EntityType.f_20532_ && !(deadEntity instanceof Player)) return;

        // Step 2: Validate killer is a player
        if (!(event.getSource().m_7639_() instanceof Player)) return;

        // This is the same source entity already checked as a Player above.
        Player player = (Player) event.getSource().m_7639_();
        // Unlocks, biomass and packets only happen on the server level.
        if (player.m_9236_().f_46443_) return; // Client side - skip

        // Step 3: Check if this specific mob is blacklisted
        String mobId = ForgeRegistries.ENTITY_TYPES.getKey(deadType).toString();
        // The blacklist is matched against the registry id in its namespace:path string form.
        if (Config.isMobDisabled(mobId)) return;

        // Step 4: Only unlock in CLASSIC mode
        if (Config.getCurrentMode() != MorphMode.CLASSIC) return;

        // Step 5: Process the unlock through capability
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            // Without the morph capability nothing is unlocked and no biomass is added.
            processKillUnlock(player, cap, deadEntity, deadType);
        });
    }

    /**
     * Core unlock logic - single path for all mobs without complex indirection.
     * Handles normal mobs, player kills, and variant unlocks with direct processing.
     */
    private static void processKillUnlock(Player player, IMorphCapability cap,
            LivingEntity deadEntity, EntityType<?> deadType) {

        // Normalize entity types
        deadType = MorphVariant.normalizeMorphType(deadType);

        // These flags decide whether the sync after variant processing runs.
        boolean normalUnlocked = false;
        boolean variantUnlocked = false;

        // Process normal morph unlock
        if (deadType == EntityType.f_20532_ && deadEntity instanceof Player) {
            // Special case: Player kill unlocks player morph
            Player deadPlayer = (Player) deadEntity;
            // The victim is stored by their profile UUID, with the current display name alongside.
            PlayerMorphData playerData = new PlayerMorphData(
                    deadPlayer.m_36316_().getId(),
                    deadPlayer.m_5446_().getString());

            // Repeat kills of the same player unlock nothing and show no message.
            if (!cap.hasUnlockedPlayer(playerData.getPlayerUUID())) {
                cap.unlockPlayer(playerData);
                normalUnlocked = true;
                showUnlockMessage(player, deadPlayer.m_5446_().getString());
            }
        } else {
            // Regular mob unlock (including Cobblemon) - unlock the morph itself
            if (!cap.hasUnlocked(deadType)) {
                cap.unlock(deadType);
                normalUnlocked = true;

                // Special logging and messaging for Cobblemon
                if (CobblemonSupport.isCobblemonType(deadType)) {
                    // Cobblemon unlocks are only logged; the player gets no unlock message for
                    // them.
                    LOGGER.info("Unlocking cobblemon type: {}", deadType);
                } else {
                    String morphName = Component.m_237115_(deadType.m_20675_()).getString();
                    LOGGER.info("Unlocking morph: {}", morphName);
                    showUnlockMessage(player, morphName);
                }
            }
            // Sync morphs even if nothing new was unlocked
            syncMorphs(player, cap);
        }

        // Process variant unlocking for mobs that support variants
        if (MorphVariant.supportsVariants(deadType)) {
            // This uses the normalized type and also runs after a player kill.
            variantUnlocked = processVariantUnlock(player, cap, deadEntity, deadType);
        }

        // Sync if anything was unlocked
        if (normalUnlocked || variantUnlocked) {
            syncMorphs(player, cap);
        }

        // Regardless of unlocks: always update biomass for any mob kill
        if (player instanceof ServerPlayer serverPlayer) {
            // Biomass is added for every kill that reaches this point, whether or not anything was
            // unlocked, but only for a ServerPlayer killer.
            morph.BiomassHandler.addBiomass(serverPlayer, deadEntity);
        }
    }

    /**
     * Handles variant unlocking for a specific entity.
     * Extracts variant NBT data and unlocks if not already unlocked.
     */
    private static boolean processVariantUnlock(Player player, IMorphCapability cap,
            LivingEntity entity, EntityType<?> baseType) {
        // Extract variant-specific NBT data from the killed entity
        CompoundTag variantNBT = MorphVariant.extractVariantNBT(entity);

        // Skip if no meaningful variant data found
        if (variantNBT.m_128456_())
            return false;

        // Create variant and unlock if new
        MorphVariant variant = new MorphVariant(baseType, variantNBT);

        // Whether a variant counts as already unlocked is decided by the capability's comparison
        // of type and NBT.
        if (!cap.hasUnlockedVariant(variant)) {
            cap.unlockVariant(variant);
            LOGGER.info("Unlocking variant: {}", variant.getDisplayName());
            showUnlockMessage(player, variant.getDisplayName());
            return true;
        }

        return false;
    }

    // ========== Helper Methods ==========

    /**
     * Shows the unlock message to the player.
     */
    private static void showUnlockMessage(Player player, String displayName) {
        // The translation key takes the display name as its only argument.
        player.m_5661_(Component.m_237110_(
                "morph.message.morph_unlocked",
                displayName).m_130940_(ChatFormatting.GREEN), true);
        player.m_5496_(SoundEvents.f_12275_, 1.0F, 1.0F);
    }

    /**
     * Syncs unlocked morphs to the player.
     */
    private static void syncMorphs(Player player, IMorphCapability cap) {
        // Sends the complete unlocked sets, not just the new entry. The cast requires a server
        // player, so this must only run on the server.
        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> (ServerPlayer) player),
                new SyncUnlockedMorphsPacket(
                        cap.getUnlockedMorphs(),
                        cap.getUnlockedPlayerMorphs(),
                        cap.getUnlockedVariants()));
    }
}
