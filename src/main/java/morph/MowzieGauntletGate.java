package morph;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/**
 * Sculptor morph oyuncularında Mowzie yeteneklerinin gauntlet gereksinimini
 * atlatır. Yetenek kullanıcısı yansımayla ({@code getUser}) okunur.
 */
public final class MowzieGauntletGate {

    /** Sınıf başına bulunan {@code getUser} metodu önbelleği. */
    private static final Map<Class<?>, Method> GET_USER = new ConcurrentHashMap<>();
    /** {@code getUser} metodu olmayan sınıflar. */
    private static final Set<Class<?>> NO_GET_USER = ConcurrentHashMap.newKeySet();

    private MowzieGauntletGate() {}

    /**
     * Yeteneğin kullanıcısı Sculptor morph'lu bir oyuncuysa true.
     */
    public static boolean bypassesGauntlet(Object ability) {
        // Any failure, including inside the reflective call, yields false, so the ability keeps
        // its normal gauntlet requirement.
        try {
            if (ability == null) return false;
            LivingEntity user = userOf(ability);
            if (!(user instanceof Player player)) return false;
            return SculptorGeomancy.isSculptor(player);
        } catch (Throwable ignored) {
            return false; // fail-safe: normal kapı
        }
    }

    /**
     * @return Sculptor ise {@link MowzieAbilityBridge#earthrendGauntlet()},
     *         değilse {@code null} (normal kapı)
     */
    @Nullable
    public static Item gauntletOverride(Object ability) {
        // Counted before any check, so null, non-Sculptor and failing calls are all included.
        OVERRIDE_CALLS.incrementAndGet();
        try {
            if (!bypassesGauntlet(ability)) return null;
            return MowzieAbilityBridge.earthrendGauntlet();
        } catch (Throwable ignored) {
            return null; // fail-safe: override yok -> normal kapı
        }
    }

    /** {@link #gauntletOverride} çağrı sayacı. */
    private static final AtomicInteger OVERRIDE_CALLS = new AtomicInteger();

    /** Diyagnostik — {@link #gauntletOverride} kaç kez çağrıldı. */
    public static int overrideCalls() {
        return OVERRIDE_CALLS.get();
    }

    /** Yeteneğin {@code getUser()} sonucu; canlı değilse ya da metot yoksa {@code null}. */
    private static LivingEntity userOf(Object ability) throws Exception {
        Class<?> cls = ability.getClass();
        // GET_USER is the positive cache and NO_GET_USER the negative one, so each class is
        // searched at most once per outcome.
        Method m = GET_USER.get(cls);
        if (m == null) {
            if (NO_GET_USER.contains(cls)) return null;
            // getUser'ı sınıf hiyerarşisinde yukarı doğru ara
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    // Only a no-argument getUser matches. The nearest declaring class wins, and
                    // interfaces are not searched.
                    m = c.getDeclaredMethod("getUser");
                    break;
                } catch (NoSuchMethodException next) {
                    // üst sınıfa geç
                }
            }
            if (m == null) { NO_GET_USER.add(cls); return null; }
            // Made accessible before caching, so a cached method is callable even when not public.
            m.setAccessible(true);
            // Two threads may both search and put. Either put leaves an equivalent Method for the
            // class.
            GET_USER.put(cls, m);
        }
        Object user = m.invoke(ability);
        // A result that is not a LivingEntity, including null, gives null, and bypassesGauntlet
        // then returns false.
        return user instanceof LivingEntity living ? living : null;
    }
}
