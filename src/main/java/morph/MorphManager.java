/*
 * Keeps per-player ability cooldowns and an ability-key flag in static concurrent maps keyed by
 * player UUID, and swaps morph traits when a player changes form. Each cooldown is stored as an
 * absolute end time beside the full length that was set; clearPlayer drops a player's entries from
 * all three maps. applyMorph and removeMorph strip the old morph's traits through
 * MorphTraitHandler. applyMorph then applies the new type's traits and passes a value from
 * getMorphMaxHealth to m_21153_.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import morph.trait.MorphTraitHandler;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

public class MorphManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Maps player UUID, then ability key, to the System.currentTimeMillis time at which that
     * cooldown ends; expired entries stay until they are overwritten or clearPlayer runs.
     */
    private static final ConcurrentHashMap<UUID, Map<String, Long>> abilityCooldowns = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, Boolean> abilityKeyPressed = new ConcurrentHashMap<>();
    /**
     * Same keys as abilityCooldowns, holding the full length in milliseconds that was last set, so
     * remaining time can be related to it.
     */
    private static final ConcurrentHashMap<UUID, Map<String, Long>> abilityCooldownTotals = new ConcurrentHashMap<>();

    /**
     * Gets the max health of a morph entity
     */
    public static float getMorphMaxHealth(EntityType<?> type, Player player) {
        // A null type, a null result from m_20615_, or a result that is not a LivingEntity all
        // fall back to 20.0f. m_20615_ receives the player's m_9236_(), so player must be non-null
        // whenever type is set.
        if (type == null)
            return 20.0f;
        Entity tempEntity = type.m_20615_(player.m_9236_());
        if (tempEntity instanceof LivingEntity livingMorphEntity) {
            float maxHealth = livingMorphEntity.m_21233_();
            tempEntity.m_146870_(); // Her durumda entity'yi temizle
            return maxHealth;
        } else if (tempEntity != null) {
            tempEntity.m_146870_(); // Her durumda entity'yi temizle
        }
        return 20.0f; // Default health
    }

    public static boolean isAbilityOnCooldown(UUID playerUUID, String abilityKey) {
        Map<String, Long> playerCooldowns = abilityCooldowns.get(playerUUID);
        if (playerCooldowns == null)
            return false;
        Long cooldownEnd = playerCooldowns.get(abilityKey);
        // A cooldown is active only while now is strictly before its end, so at exactly the end
        // time it counts as over.
        return cooldownEnd != null && System.currentTimeMillis() < cooldownEnd;
    }

    public static long getAbilityCooldownRemaining(UUID playerUUID, String abilityKey) {
        Map<String, Long> playerCooldowns = abilityCooldowns.get(playerUUID);
        if (playerCooldowns == null)
            return 0L;
        Long cooldownEnd = playerCooldowns.get(abilityKey);
        if (cooldownEnd == null)
            return 0L;
        // Clamped at zero, so an expired entry reports 0 rather than a negative number.
        return Math.max(0L, cooldownEnd - System.currentTimeMillis());
    }

    public static void setAbilityCooldown(UUID playerUUID, String abilityKey, int seconds) {
        // Multiplying by 1000L does the math in long, so large second counts cannot overflow int;
        // for example, 5 seconds becomes 5000 ms.
        setAbilityCooldownMillis(playerUUID, abilityKey, seconds * 1000L);
    }

    /**
     * Returns the stored full length only while isAbilityOnCooldown reports the key active; once
     * it expires this returns 0, even though the entry remains.
     */
    public static long getAbilityCooldownTotalMillis(UUID playerUUID, String abilityKey) {
        Map<String, Long> totals = abilityCooldownTotals.get(playerUUID);
        if (totals == null)
            return 0L;
        Long total = totals.get(abilityKey);
        if (total == null)
            return 0L;
        // Only return total if the cooldown is still active
        return isAbilityOnCooldown(playerUUID, abilityKey) ? total : 0L;
    }

    public static void setAbilityCooldownMillis(UUID playerUUID, String abilityKey, long millis) {
        // Zero or negative lengths are ignored and leave any existing end time and total
        // unchanged, so passing 0 cannot clear a cooldown.
        if (millis <= 0)
            return;
        // For example, millis 3000 at time T stores end T+3000 and total 3000, overwriting any
        // earlier values for that key.
        abilityCooldowns.computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>())
                .put(abilityKey, System.currentTimeMillis() + millis);
        abilityCooldownTotals.computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>())
                .put(abilityKey, millis);
    }

    /**
     * The key-less check is true if any key for the player still has time left, not only the
     * default key.
     */
    public static boolean isAbilityOnCooldown(UUID playerUUID) {
        // Check if any cooldown is active
        Map<String, Long> playerCooldowns = abilityCooldowns.get(playerUUID);
        if (playerCooldowns == null)
            return false;
        return playerCooldowns.values().stream()
                .anyMatch(end -> System.currentTimeMillis() < end);
    }

    public static long getAbilityCooldownRemaining(UUID playerUUID) {
        // Return the maximum remaining cooldown
        Map<String, Long> playerCooldowns = abilityCooldowns.get(playerUUID);
        if (playerCooldowns == null)
            return 0L;
        // Takes the longest remaining time across all keys: ends 500 ms and 2000 ms away give
        // 2000, and an all-expired map gives 0.
        return playerCooldowns.values().stream()
                .mapToLong(end -> Math.max(0, end - System.currentTimeMillis()))
                .max()
                .orElse(0L);
    }

    public static void setAbilityCooldown(UUID playerUUID, int seconds) {
        // Set the cooldown under the "default" key
        setAbilityCooldown(playerUUID, "default", seconds);
    }

    public static boolean isAbilityKeyPressed(UUID playerUUID) {
        return abilityKeyPressed.getOrDefault(playerUUID, false);
    }

    public static void setAbilityKeyPressed(UUID playerUUID, boolean pressed) {
        abilityKeyPressed.put(playerUUID, pressed);
    }

    /**
     * Without this call, entries stay in all three maps for every UUID ever stored.
     */
    public static void clearPlayer(UUID uuid) {
        abilityCooldowns.remove(uuid);
        abilityCooldownTotals.remove(uuid);
        abilityKeyPressed.remove(uuid);
    }

    /**
     * Applies morph traits to a player when they transform.
     */
    public static void applyMorph(Player player, EntityType<?> morphType) {
        // The old traits are found through the capability's current morph, so this must run before
        // the capability records the new type, or the new type's traits would be removed. A player
        // without the capability loses no traits.
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(capability -> {
            EntityType<?> oldMorph = capability.getCurrentMorph();
            if (oldMorph != null) {
                MorphTraitHandler.removeTraits(player, oldMorph);
            }
        });

        // A null morphType only strips the old traits and leaves m_21153_ uncalled.
        if (morphType != null) {
            MorphTraitHandler.applyTraits(player, morphType);

            // Clamped to at least 1.0f, so a type reporting 0.5f or less still passes 1.0f to
            // m_21153_.
            float newMaxHealth = Math.max(1.0f, getMorphMaxHealth(morphType, player));
            player.m_21153_(newMaxHealth);

            LOGGER.debug("Applied morph {}: HP {}/{}", morphType, player.m_21223_(), newMaxHealth);
        }
    }

    /**
     * Removes morph traits when a player unmorphs.
     */
    public static void removeMorph(Player player) {
        // Strips only the traits of the current morph; this method does not change the morph
        // stored in the capability.
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(capability -> {
            EntityType<?> oldMorph = capability.getCurrentMorph();
            if (oldMorph != null) {
                MorphTraitHandler.removeTraits(player, oldMorph);
                LOGGER.debug("Removed traits for morph: {}", oldMorph);
            }
        });
    }
}
