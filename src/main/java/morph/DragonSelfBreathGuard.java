/*
 * Records, per player UUID, the entity that drove that player's breath, together with a deadline
 * GUARD_TICKS past the reading taken from the player's level at marking time. Later damage sources
 * and gas effects are matched against this record. Two concurrent maps share the UUID key and are
 * cleared together by forget. Lookups that find the deadline passed drop the entry on the spot.
 * blocksOwnGasEffect combines the gas-species check with the live-entry check to decide whether
 * one of four effect types is refused.
 */
package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

public final class DragonSelfBreathGuard {

    public static final int GUARD_TICKS = 200;

    private static final Map<UUID, Entity> DRIVERS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> EXPIRY = new ConcurrentHashMap<>();

    private DragonSelfBreathGuard() {}

    public static void mark(Player player, Entity driver) {
        if (player == null || driver == null) return;
        try {
            UUID uuid = player.m_20148_();
            DRIVERS.put(uuid, driver);
            // Deadline is the level reading plus 200, and calling mark again replaces both the
            // driver and the deadline.
            EXPIRY.put(uuid, player.m_9236_().m_46467_() + GUARD_TICKS);
        } catch (Throwable ignored) {
        }
    }

    public static boolean isOwnBreath(Player player, Entity source) {
        if (player == null || source == null) return false;
        UUID uuid = player.m_20148_();
        Entity driver = DRIVERS.get(uuid);
        if (driver == null) return false;
        Long until = EXPIRY.get(uuid);
        // A missing deadline or a reading past it counts as stale, and the entry is removed so
        // both maps stay in step.
        if (until == null || player.m_9236_().m_46467_() > until) {
            forget(uuid);
            return false;
        }
        // Compared by reference, so only the exact recorded entity object counts, not an equal
        // one.
        return driver == source;
    }

    public static void forget(UUID uuid) {
        if (uuid == null) return;
        DRIVERS.remove(uuid);
        EXPIRY.remove(uuid);
    }

    public static boolean sameDriver(Entity recorded, Entity source) {
        return recorded != null && recorded == source;
    }

    public static boolean hasRecentDriver(Player player) {
        if (player == null) return false;
        UUID uuid = player.m_20148_();
        if (!DRIVERS.containsKey(uuid)) return false;
        Long until = EXPIRY.get(uuid);
        // Same staleness rule as isOwnBreath, but only the presence of a driver matters here, not
        // which entity it is.
        if (until == null || player.m_9236_().m_46467_() > until) {
            forget(uuid);
            return false;
        }
        return true;
    }

    public static boolean isGasMorph(Player player) {
        if (player == null) return false;
        try {
            EntityType<?> type = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .map(c -> c.getCurrentMorph()).orElse(null);
            if (type == null) return false;
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
            if (id == null) return false;
            return DragonMorphPolicy.selfGasSpecies(id.m_135827_(), id.m_135815_());
        } catch (Throwable errorIgnored) {
            // Any exception from the capability or registry lookup ends here as false rather than
            // propagating.
            return false;
        }
    }

    public static boolean blocksOwnGasEffect(Player player, MobEffectInstance effect) {
        if (player == null || effect == null) return false;
        if (!isGasMorph(player)) return false;
        // Both a gas morph and an unexpired driver entry are required before the effect type is
        // even checked.
        if (!hasRecentDriver(player)) return false;
        MobEffect type = effect.m_19544_();
        return type == MobEffects.f_19614_ || type == MobEffects.f_19610_
                || type == MobEffects.f_216964_ || type == MobEffects.f_19604_;
    }
}
