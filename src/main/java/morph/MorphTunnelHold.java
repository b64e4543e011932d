package morph;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sculptor morfundaki bir oyuncu tünel kazarken, block-swapper'ların yakındaki blokları
 * geri yerleştirmesini bir süre engelleyerek tünel ağzını açık tutar.
 */
public final class MorphTunnelHold {

    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");
    private static final AtomicBoolean MIXIN_LOGGED = new AtomicBoolean(false);

    /** Block-swapper mixin'i yüklendiğinde bir kez kaydeder. */
    public static void markMixinApplied() {
        if (MIXIN_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[Morph] block-swapper tutma mixin'i yuklendi (tunel agzi acik kalacak)");
        }
    }

    /** Son tünel kazma anı (oyun zamanı) ve konumu. */
    private record Dig(long gameTime, double x, double y, double z) { }

    /**
     * Only the latest dig per player is kept. Expired entries are pruned lazily by holds and
     * holdsLinkedTunneler, or removed when the player is not a sculptor or the feature is off.
     */
    private static final Map<UUID, Dig> DIGGING = new ConcurrentHashMap<>();
    /** Config okunamazsa kullanılan tutma süresi (tick). */
    private static final int GRACE_TICKS = 60;
    /** Kazma noktasına yatay ve dikey tutma mesafesi (blok). */
    private static final double RADIUS = 5.0;
    private static final double VERTICAL = 6.0;

    private static int graceTicks() {
        try {
            // At least 1 tick, even if the config holds 0 or a negative value.
            return Math.max(1, Config.SCULPTOR_TUNNEL_HOLD_TICKS.get());
        } catch (Throwable ignored) {
            return GRACE_TICKS;
        }
    }

    private MorphTunnelHold() { }

    /** Tutma özelliği açık mı (Config); okunamazsa açık sayılır. */
    public static boolean enabled() {
        try {
            // Any failure reading the config counts as enabled.
            return Config.SCULPTOR_TUNNEL_HOLD.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * {@code tunnelActive} iken sculptor oyuncunun kazma zamanını ve konumunu kaydeder;
     * özellik kapalıysa ya da oyuncu sculptor değilse kaydı siler.
     */
    public static void tick(Player player, boolean tunnelActive) {
        if (player == null) return;
        UUID id = player.m_20148_();
        // The record is dropped even while tunnelling if the player is not a sculptor or the
        // feature is off.
        if (!enabled() || !SculptorGeomancy.isSculptor(player)) {
            DIGGING.remove(id);
            return;
        }
        // Not digging leaves the old record, so the hold lasts one window after the last dig tick.
        if (!tunnelActive) return;
        Vec3 p = player.m_20182_();
        long now = 0;
        // If game time can't be read, 0 is stored, and that record expires once level time passes
        // the window.
        try { now = player.m_9236_().m_46467_(); } catch (Throwable ignored) { }
        DIGGING.put(id, new Dig(now, p.f_82479_, p.f_82480_, p.f_82481_));
    }

    /** Oyuncunun kazma kaydını siler. */
    public static void clear(Player player) {
        if (player != null) DIGGING.remove(player.m_20148_());
    }

    /** Tek bir blok konumu için {@link #holds(Level, AABB)}. */
    public static boolean holds(@Nullable Level level, @Nullable BlockPos pos) {
        if (pos == null) return false;
        // The block's unit cube. Example: pos (3,64,-2) gives the box (3,64,-2) to (4,65,-1).
        return holds(level, new AABB(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1));
    }

    /**
     * Kutu bir oyuncuyla çakışıyorsa ya da tutma süresi içinde yakınında tünel kazılmışsa true.
     * Yalnızca sunucu tarafında geçerlidir.
     */
    public static boolean holds(@Nullable Level level, @Nullable AABB box) {
        if (box == null || level == null || level.f_46443_) return false;
        if (!enabled()) return false;
        // Overlapping a player holds even when no dig is recorded.
        if (playerOverlaps(level, box)) return true;
        if (DIGGING.isEmpty()) return false;
        long now = level.m_46467_();
        int window = graceTicks();
        boolean holds = false;
        // ConcurrentHashMap allows removal during this loop. The loop never breaks early, so every
        // expired entry is pruned in one pass.
        for (var e : DIGGING.entrySet()) {
            Dig d = e.getValue();
            // süresi dolan kayıtları at
            if (now - d.gameTime() > window) {
                DIGGING.remove(e.getKey());
                continue;
            }
            Player p = level.m_46003_(e.getKey());
            // Oyuncu dünyanın listesinde yoksa sunucunun UUID ile varlık aramasını dene.
            if (p == null && level instanceof ServerLevel sl) {
                var owner = sl.m_8791_(e.getKey());
                if (owner instanceof Player pe) p = pe;
            }
            // If no owner entity is found at all, p stays null and the dig counts in any level.
            if (p != null && p.m_9236_() != level) continue;   // başka dünyadaki kazma
            // The box grows 5 blocks sideways and 6 vertically on each side. Example: x 3..4
            // becomes -2..9. The hold applies when the dig position lies inside.
            if (!box.m_82377_(RADIUS, VERTICAL, RADIUS).m_82393_(d.x(), d.y(), d.z())) continue;
            holds = true;
        }
        return holds;
    }

    /** Swapper'ın bağlı tünelcisi ya da kendi kutusu üzerinden tutma kontrolü. */
    public static boolean holdsForSwapper(Entity swapper) {
        if (swapper == null || !enabled()) return false;
        try {
            if (holdsLinkedTunneler(swapper)) return true;
            // Without a linked tunneler, the swapper's own box is tested against players and digs.
            return holds(swapper.m_9236_(), swapper.m_20191_());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Sınıf başına yansımayla bulunan {@code getTunneler()} yöntemi. */
    private static final Map<Class<?>, Method> TUNNELER_OF = new ConcurrentHashMap<>();

    private static boolean holdsLinkedTunneler(Entity swapper) {
        try {
            // A null result is not stored by ConcurrentHashMap, so classes without the method are
            // looked up again on every call.
            Method m = TUNNELER_OF.computeIfAbsent(swapper.getClass(), c -> {
                try {
                    // getMethod finds public methods only, inherited ones included.
                    Method found = c.getMethod("getTunneler");
                    found.setAccessible(true);
                    return found;
                } catch (Throwable t) {
                    return null;
                }
            });
            if (m == null) return false;
            Object tunneler = m.invoke(swapper);
            if (!(tunneler instanceof Player p)) return false;
            Level level = swapper.m_9236_();
            if (level == null || level.f_46443_) return false;
            Dig d = DIGGING.get(p.m_20148_());
            if (d == null) return false;
            // A linked tunneler holds at any distance while their last dig is inside the window.
            if (level.m_46467_() - d.gameTime() > graceTicks()) {
                DIGGING.remove(p.m_20148_());
                return false;
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean playerOverlaps(Level level, AABB box) {
        try {
            for (Player p : level.m_6907_()) {
                if (p == null) continue;
                // The player box is grown by 0.05 so boxes that only touch still count.
                if (!p.m_20191_().m_82400_(0.05).m_82381_(box)) continue;
                return true;
            }
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Hata ayıklama için oyuncunun kazma durumunu özetler. */
    public static String describe(Player player) {
        if (!enabled()) return "kapali";
        return describe(player, false);
    }

    /** Hata ayıklama özeti; {@code withWindow} ise tutma süresini de ekler. */
    public static String describe(Player player, boolean withWindow) {
        if (!enabled()) return "kapali";
        if (player == null) return "--";
        Dig d = DIGGING.get(player.m_20148_());
        if (d == null) return "yok";
        long now = 0;
        try { now = player.m_9236_().m_46467_(); } catch (Throwable ignored) { }
        // Locale.ROOT keeps the decimal separator a dot.
        String base = String.format(Locale.ROOT, "%d tick once (%.1f %.1f %.1f)",
                now - d.gameTime(), d.x(), d.y(), d.z());
        if (withWindow) base += "/" + graceTicks() + " tick pencere";
        return base;
    }
}
