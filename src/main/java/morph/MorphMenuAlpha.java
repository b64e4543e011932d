package morph;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * Morph menüsünde canlı başına alfa çarpanı.
 *
 * <p>Değerler {@code Config.MENU_ALPHA_BOOST} listesinden {@code id=çarpan} biçiminde okunur;
 * yalnız 1'den büyük çarpanlar alınır. Ayrıştırılan tablo en fazla bir saniye önbellekte tutulur.
 */
public final class MorphMenuAlpha {

    /** ID -> alfa çarpanı. */
    private static volatile Map<String, Float> cached = Map.of();
    /** Son ayrıştırma zamanı; {@code -1}: henüz ayrıştırılmadı. */
    private static volatile long cachedAt = -1L;

    private MorphMenuAlpha() {
    }

    /**
     * Canlı türünün alfa çarpanı. Yapılandırmada bulunmayan ya da 1'den büyük çarpanı olmayan
     * türler ve hata durumları için {@code 1.0} döner.
     */
    public static float factor(EntityType<?> type) {
        if (type == null) return 1f;
        try {
            ResourceLocation id = EntityType.m_20613_(type);
            if (id == null) return 1f;
            Float f = factors().get(id.toString());
            return f == null || f <= 1f ? 1f : f;
        } catch (Throwable ignored) {
            return 1f;
        }
    }

    private static Map<String, Float> factors() {
        long now = System.currentTimeMillis();
        // The table is reused for up to 1000 ms. For example, a parse at t=5000 serves calls until
        // t=6000 inclusive. cachedAt of -1 forces the first parse.
        if (cachedAt >= 0 && now - cachedAt <= 1000L) return cached;
        Map<String, Float> parsed = new HashMap<>();
        try {
            List<? extends String> list = Config.MENU_ALPHA_BOOST.get();
            if (list != null) {
                for (String entry : list) {
                    if (entry == null) continue;
                    int eq = entry.indexOf('=');
                    // -1 (no '=') and 0 (empty id) are both skipped.
                    if (eq <= 0) continue;
                    String id = entry.substring(0, eq).trim();
                    try {
                        // "NaN" fails the > 1 test and is dropped. For a duplicate id, the last
                        // entry wins.
                        float f = Float.parseFloat(entry.substring(eq + 1).trim());
                        if (!id.isEmpty() && f > 1f) parsed.put(id, f);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
            // Yapılandırma okunamazsa o ana kadar ayrıştırılan tablo kullanılır.
        }
        // The result is cached even after a failure, so the config is read again at most once per
        // second.
        Map<String, Float> frozen = Collections.unmodifiableMap(parsed);
        cached = frozen;
        cachedAt = now;
        return frozen;
    }
}
