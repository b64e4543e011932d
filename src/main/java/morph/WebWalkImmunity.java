/*
 * Decides whether a morph type lets a player walk through cobwebs without slowing down, and caches
 * each decision per entity type. isImmuneToWeb finds the player's morph through its capability and
 * passes it to morphWalksWeb. That method checks the cache and otherwise calls compute, which
 * tries the spider-family check, the config list and the web-walker trait in turn. clearCache
 * empties this cache together with the EntityClassResolver cache.
 */
package morph;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import morph.trait.MorphTraitHandler;
import morph.trait.WebWalkerTrait;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WebWalkImmunity {

    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");
    /**
     * Shared across threads and never cleared by itself; positive decisions stay until clearCache
     * is called.
     */
    private static final Map<EntityType<?>, Boolean> CACHE = new ConcurrentHashMap<>();

    private WebWalkImmunity() {
    }

    public static boolean morphWalksWeb(EntityType<?> type, @Nullable Level level) {
        if (type == null) return false;
        Boolean cached = CACHE.get(type);
        if (cached != null) return cached;
        boolean result = compute(type, level);
        boolean classKnown = isClassKnown(type, level);
        // A negative answer is only cached once the entity class could be resolved.
        if (result || classKnown) CACHE.put(type, result);
        // This is logged only on computation, not on cache hits, so each type usually appears
        // once.
        if (isDebug()) {
            LOGGER.info("[MorphWeb] karar: {} webWalk={} (level={}, sınıf={})",
                    safeKey(type), result, level != null, EntityClassResolver.classOf(type, level));
        }
        return result;
    }

    public static boolean isImmuneToWeb(Player player) {
        if (player == null) {
            return false;
        }
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap == null) {
                if (isDebug()) {
                    LOGGER.info("[MorphWeb] capability YOK ({}).", player.m_7755_().getString());
                }
                return false;
            }
            EntityType<?> morphType = cap.getCurrentMorph();
            // With no current morph, the type comes from the current variant. If both are absent,
            // morphType stays null and morphWalksWeb returns false.
            if (morphType == null) {
                MorphVariant variant = cap.getCurrentVariant();
                if (variant != null) morphType = variant.getType();
            }
            boolean immune = morphWalksWeb(morphType, player.m_9236_());
            return immune;
        } catch (Throwable t) {
            LOGGER.warn("[MorphWeb] muafiyet sorgusu başarısız — güvenli tarafa (yavaşlat) düşülüyor.", t);
            return false;
        }
    }

    /**
     * The checks run from cheapest to broadest and stop at the first hit. A failing config or
     * trait lookup is logged and treated as a miss, so the next check still runs.
     */
    private static boolean compute(EntityType<?> type, @Nullable Level level) {
        if (EntityClassResolver.isSpiderFamily(type, level)) return true;
        try {
            ResourceLocation key = EntityType.m_20613_(type);
            // Matching is on exact id strings in "namespace:path" form, so the config entry must
            // match the registry key exactly.
            if (key != null && ((List<?>) Config.WEB_WALK_EXTRA.get()).contains(key.toString())) return true;
        } catch (Throwable t) {
            LOGGER.warn("[MorphWeb] config sorgusu başarısız ({}): {}", safeKey(type), t.toString());
        }
        try {
            if (MorphTraitHandler.hasTrait(type, WebWalkerTrait.class)) return true;
        } catch (Throwable t) {
            LOGGER.warn("[MorphWeb] trait sorgusu başarısız ({}): {}", safeKey(type), t.toString());
        }
        return false;
    }

    /**
     * A resolver exception is treated as an unknown class, which keeps a negative result out of
     * the cache.
     */
    private static boolean isClassKnown(EntityType<?> type, @Nullable Level level) {
        try {
            return EntityClassResolver.classOf(type, level) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Both caches are cleared together, because compute depends on the classes cached by the
     * resolver.
     */
    public static void clearCache() {
        CACHE.clear();
        EntityClassResolver.clearCache();
    }

    private static boolean isDebug() {
        try {
            return Boolean.getBoolean("morphosof.webDebug") || Config.WEB_DEBUG.get();
        } catch (Throwable ignored) {
            return Boolean.getBoolean("morphosof.webDebug");
        }
    }

    /**
     * Used only in log messages; it falls back to the type's toString when the key is missing or
     * the lookup throws.
     */
    private static String safeKey(EntityType<?> type) {
        try {
            ResourceLocation key = EntityType.m_20613_(type);
            return key != null ? key.toString() : String.valueOf(type);
        } catch (Throwable ignored) {
            return String.valueOf(type);
        }
    }
}
