package morph;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * KOKLENMIS MORPH MANTIGI — bir oyuncu {@code compat.rootedMorphs} listesindeki bir morph'ta iken
 * yatay olarak yuruyemez/kosamaz/ziplayamaz. Seyirci, binmis, suda/lavda ya da suzulurken uygulanmaz.
 */
public final class MorphRooted {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Yapilandirmadan okunan kimlikler; en fazla 1 saniye onbellekte tutulur. */
    private static volatile Set<String> cachedIds = Set.of();
    /**
     * -1 marks "never loaded" and forces a config read on the first call.
     */
    private static volatile long cachedAt = -1L;
    /** Bilgi mesaji yalnizca ilk uygulamada bir kez yazilir. */
    private static volatile boolean warnedOnce = false;

    private MorphRooted() {}

    // ---- YAPILANDIRMA OKUMASI (1-sn onbellek) ---------------------------------

    /** Koklenmis morph kimliklerinin guncel setini dondurur (1-sn onbellekli). */
    private static Set<String> rootedIds() {
        long now = System.currentTimeMillis();
        // The window is inclusive: a read 1000 ms after caching still uses the cache.
        if (cachedAt >= 0 && (now - cachedAt) <= 1000L) {
            return cachedIds;
        }
        // A failed config read also caches an empty set for up to one second.
        Set<String> out = Set.of();
        try {
            List<? extends String> list = Config.ROOTED_MORPHS.get();
            if (list != null && !list.isEmpty()) {
                Set<String> tmp = new HashSet<>(list.size());
                for (String s : list) {
                    if (s == null || s.isBlank()) continue;
                    // Entries are trimmed but not lowercased, so they must match the registry id
                    // text exactly.
                    tmp.add(s.trim());
                }
                out = Set.copyOf(tmp);
            }
        } catch (Throwable ignored) {
            // fail-safe: config unavailable → treat as "no rooted morphs" (never crash).
        }
        // The set is written before the timestamp, so any reader that sees the new cachedAt also
        // sees the new set through the volatile ordering.
        cachedIds = out;
        cachedAt = now;
        return out;
    }

    // ---- PUBLIC QUERIES ---------------------------------------------------

    /** Verilen varlik turu koklenmis listede mi. */
    public static boolean isRootedType(EntityType<?> type) {
        if (type == null) {
            return false;
        }
        try {
            ResourceLocation id = EntityType.m_20613_(type);
            // A type with no registry key is never rooted.
            return id != null && rootedIds().contains(id.toString());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Varligin kendi turu koklenmis listede mi. */
    public static boolean isRooted(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        try {
            return isRootedType(entity.m_6095_());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Oyuncunun aktif morph'u koklenmis mi. {@link MorphCapabilityProvider#MORPH_CAP} */
    public static boolean isRootedPlayer(Player player) {
        if (player == null) {
            return false;
        }
        try {
            return player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .filter(cap -> cap != null && cap.getCurrentMorph() != null)
                    .map(cap -> isRootedType(cap.getCurrentMorph()))
                    .orElse(false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Kok kisitinin bu varliga su an uygulanip uygulanmayacagi. */
    private static boolean applies(LivingEntity entity) {
        // Only players are restricted; mobs of a rooted type move normally.
        if (!(entity instanceof Player player)) {
            return false;
        }
        // Liste bossa hicbir sey yapma.
        if (rootedIds().isEmpty()) {
            return false;
        }
        try {
            // Spectator and riding players are exempt.
            if (player.m_5833_() || player.m_20159_()) {
                return false;
            }
            // Suda ya da lavda kisit uygulanmaz.
            if (player.m_20069_() || player.m_20077_()) {
                return false;
            }
            // Suzulurken kisit uygulanmaz.
            if (player.m_21255_()) {
                return false;
            }
            // The capability lookup runs last, after the cheaper exemptions.
            return isRootedPlayer(player);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ---- HAREKET ENGELLEME ------------------------------------------------------

    /** Kisit uygulaniyorsa hareket vektorunun yatay bilesenlerini sifirlar; dikey bilesen korunur. */
    public static Vec3 blockMovementVector(LivingEntity entity, Vec3 travelVector) {
        // With no horizontal input, applies() is never evaluated.
        if (travelVector != null && (travelVector.f_82479_ != 0.0 || travelVector.f_82481_ != 0.0)) {
            if (!applies(entity)) {
                return travelVector;
            }
            // The vertical component is kept, so falling and rising still work.
            return new Vec3(0.0, travelVector.f_82480_, 0.0);
        }
        return travelVector;
    }

    /**
     * Kisit uygulaniyorsa kosmayi ve ziplamayi kapatir, hareket girdilerini ve yatay hizi sifirlar.
     *
     * @param entity kontrol edilen varlik
     * @return kisit uygulandiysa true
     */
    public static boolean blockMovement(LivingEntity entity) {
        if (!applies(entity)) {
            return false;
        }
        // This cast is safe because applies() returns true only for a Player.
        Player player = (Player) entity;
        try {
            // 1) Kosmayi kapat.
            player.m_6858_(false);
            // 2) Ziplamayi kapat.
            player.m_6862_(false);
            // 3) Hareket girdilerini sifirla.
            player.f_20900_ = 0.0F;
            player.f_20902_ = 0.0F;
            player.f_20901_ = 0.0F;
            // 4) Yatay hizi sifirla, dikey hizi koru.
            Vec3 d = player.m_20184_();
            if (d.f_82479_ != 0.0 || d.f_82481_ != 0.0) {
                // Velocity is written only when there is horizontal motion to remove.
                player.m_20334_(0.0, d.f_82480_, 0.0);
            }
            // The flag is per JVM run, not per player, so only the first rooted player's morph
            // appears in the log.
            if (!warnedOnce) {
                warnedOnce = true;
                LOGGER.info("[MorphRooted] '{}' k\u00f6klenmi\u015f morph: oyuncu y\u00fcr\u00fcyemez (ayar: compat.rootedMorphs). "
                        + "Animasyon serbest b\u0131rak\u0131ld\u0131.", morphIdForLog(player));
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ---- YARDIMCILAR ------------------------------------------

    /** Oyuncunun aktif morph kimligi (yoksa {@code null}). */
    public static String currentMorphId(Player player) {
        if (player == null) {
            return null;
        }
        try {
            // A morph whose type has no registry key is returned as the text "null", because
            // String.valueOf turns a null key into that.
            return player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .map(cap -> cap == null || cap.getCurrentMorph() == null
                            ? null
                            : String.valueOf(EntityType.m_20613_(cap.getCurrentMorph())))
                    .orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * "?" stands in for a missing morph or any failure, because this value is only used for
     * logging.
     */
    private static String morphIdForLog(Player player) {
        try {
            return player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .map(cap -> cap.getCurrentMorph() == null
                            ? "?"
                            : String.valueOf(EntityType.m_20613_(cap.getCurrentMorph())))
                    .orElse("?");
        } catch (Throwable ignored) {
            return "?";
        }
    }
}
