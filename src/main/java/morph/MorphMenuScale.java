package morph;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * MorphMenu'deki canlı yaratık önizlemesi için manuel ölçek faktörleri ve
 * bilinen modellerin kutu ölçüleri.
 *
 * Liste formatı:
 *   modid:entity_id=carpan  ; satır başına bir giriş.
 * Boş/hatalı satırlar ve <= 0 değerler yok sayılır.
 */
public final class MorphMenuScale {
    private MorphMenuScale() {}

    /**
     * A cachedAt of -1 means the config has not been read yet.
     */
    private static volatile Map<String, Float> cached = Map.of();
    private static volatile long cachedAt = -1L;

    /** Config'te değer verilmemiş yaratıklar için yerleşik çarpanlar. */
    private static final Map<String, Float> BUILTIN = Map.of(
        "dragonsofberk:terrible_terror_egg", 0.6F,
        "dragonsofberk:stormcutter", 0.85F
    );
    // Satır: entity id, yatay boyut, yükseklik, orta nokta (blok).
    private static final String[] MODEL_BOX = {
        // entity id                       en   boy   boxMiddle
        "bookofdragons:nightfury             18.0 3.1  0.5",
        "bookofdragons:deadlynadder          14.4 4.2  1.9",
        "bookofdragons:skrill                13.0 3.3  1.3",
        "bookofdragons:monstrousnightmare    23.2 3.7  1.7",
        "bookofdragons:gronckle               7.6 3.0  1.0",
        "bookofdragons:hiddeous_zippleback   19.2 2.5  1.0",
        "bookofdragons:whispering_death      19.0 5.7  0.8",
        "dragonsofberk:night_fury            11.0 2.8  0.9",
        "dragonsofberk:light_fury             9.4 2.9  0.9",
        "dragonsofberk:night_light           11.0 2.8  0.9",
        "dragonsofberk:skrill                13.2 5.3  2.3",
        "dragonsofberk:stormcutter           17.0 2.6  1.3",
        "dragonsofberk:monstrous_nightmare   22.0 14.5 7.7",
        "dragonsofberk:zippleback             9.9 13.4 6.2",
        "dragonsofberk:gronckle               5.8 2.5  1.1",
        "dragonsofberk:deadly_nadder         10.8 7.5  4.0",
        "dragonsofberk:triple_stryke         10.3 3.4  0.9",
        "dragonsofberk:terrible_terror        3.0 1.8  0.9",
        "dragonsofberk:speed_stinger          5.3 2.4  1.3",
        "dragonsofberk:speed_stinger_leader   5.3 2.4  1.3",
        "dragonsofberk:stinger                5.6 6.0  0.3",
    };
    /** Ölçülmüş kutulu modellerde gövdenin slotu doldurma oranı. */
    public static final float BODY_FILL = 0.62F;
    /** Gövde yüksekliği için alt ve üst sınır (blok). */
    public static final float BODY_MIN_BLOCKS = 1.0F;
    public static final float BODY_MAX_BLOCKS = 5.0F;
    public static final float ANCHOR_MARGIN = 6.0F;
    /** Çapa düzeltmesinin mutlak sınırı (blok). */
    public static final float ANCHOR_CLAMP = 1.0F;

    /** Kutu yüksekliğini [BODY_MIN_BLOCKS, BODY_MAX_BLOCKS] aralığına sıkıştırır. */
    public static float bodyHeight(float boxHeight) { return Math.max(BODY_MIN_BLOCKS, Math.min(BODY_MAX_BLOCKS, boxHeight)); }

    /**
     * Morph preview scale.
     *
     * Measured dragon box: body proportional to clamped box height.
     * Everything else is scaled by the model's largest dimension.
     */
    public static float previewScale(float slot, float modelMaxAbs, float boxHeight, boolean dragonBox, boolean cobblemon) {
        // Measured dragons scale by clamped body height. With slot 44 and height 3.1 the result is
        // 44 * 0.62 / 3.1 = 8.8.
        if (dragonBox) return slot * BODY_FILL / bodyHeight(boxHeight);
        float fill = cobblemon ? 0.62F : 0.6F;
        // The 0.15 floor keeps tiny or zero extents from producing huge scales. With slot 44 and
        // extent 2 the result is 44 * 0.6 / 2 = 13.2.
        float s = slot * fill / Math.max(0.15F, modelMaxAbs);
        // küçük modeller kaybolmasın diye taban ölçek
        float floor = cobblemon ? 2.5F : 4.0F;
        // The floor applies only on this path, not to measured dragon boxes.
        return Math.max(floor, s);
    }

    /** Kutunun alt kenarı (boxMiddle - boxHeight/2), ±ANCHOR_CLAMP blokla sınırlanır. */
    public static float anchorCorrection(float boxMiddle, float boxHeight) {
        // A zero or negative height gives no correction.
        if (boxHeight <= 0F) return 0F;
        // For middle 0.5 and height 3.1 the lowest point is -1.05, which is clamped to -1.0.
        float lowest = boxMiddle - boxHeight * 0.5F;
        return Math.max(-ANCHOR_CLAMP, Math.min(ANCHOR_CLAMP, lowest));
    }

    /**
     * Entity için ölçek faktörü: önce config, sonra yerleşik tablo, yoksa 1.0.
     */
    public static float factor(EntityType<?> type) {
        // A config entry beats the built-in table, and any failure falls back to 1.
        if (type == null) return 1F;
        try {
            var key = EntityType.m_20613_(type);
            if (key == null) return 1F;
            Float f = factors().get(key.toString());
            if (f == null) f = BUILTIN.get(key.toString());
            return f != null ? f : 1F;
        } catch (Throwable ignored) { return 1F; }
    }

    /** {@code {width, boxHeight, boxMiddle}} or {@code null} for unknown entirely. */
    public static float[] modelBox(EntityType<?> type) {
        // Null means the entity has no measured box, so callers use the generic path.
        if (type == null) return null;
        try {
            var key = EntityType.m_20613_(type);
            if (key == null) return null;
            return boxes().get(key.toString());
        } catch (Throwable ignored) { return null; }
    }

    private static volatile Map<String, float[]> cachedBoxes = Map.of();
    private static volatile long cachedBoxAt = -1L;

    private static Map<String, float[]> boxes() {
        // The table is constant, so cachedBoxAt only marks that the map has been built.
        if (cachedBoxAt >= 0L) return cachedBoxes;
        Map<String, float[]> m = new HashMap<>();
        for (String s : MODEL_BOX) {
            if (s == null || s.isEmpty()) continue;
            // Rows are split on runs of whitespace, so column alignment does not matter. Rows
            // without exactly four fields are skipped.
            String[] p = s.trim().split("\\s+"); // path width height middle
            if (p.length != 4) continue;
            try {
                float w = Float.parseFloat(p[1]), h = Float.parseFloat(p[2]), c = Float.parseFloat(p[3]);
                // Width and height must be positive, but the middle may be any value, including
                // negative.
                if (w > 0F && h > 0F) m.put(p[0], new float[] {w, h, c});
            } catch (NumberFormatException ignored) {}
        }
        cachedBoxes = Collections.unmodifiableMap(m);
        cachedBoxAt = 1L; // sabit tablo — tek seferlik hesapla
        return cachedBoxes;
    }

    private static Map<String, Float> factors() {
        long now = System.currentTimeMillis();
        // config değerleri 1 sn önbelleklenir
        if (cachedAt >= 0L && now - cachedAt <= 1_000L) return cached;

        Map<String, Float> m = new HashMap<>();
        try {
            List<? extends String> rows = Config.MENU_SCALE.get();
            if (rows != null) for (String s : rows) {
                if (s == null) continue;
                int eq = s.indexOf('=');
                // Lines with no '=' or with an empty key before '=' are skipped. When a key
                // repeats, the later line wins.
                if (eq <= 0) continue;
                String key = s.substring(0, eq).trim();
                try {
                    float v = Float.parseFloat(s.substring(eq + 1).trim());
                    if (!key.isEmpty() && v > 0F) m.put(key, v);
                } catch (NumberFormatException ignored) {}
            }
        } catch (Throwable ignored) {}
        // The timestamp is set even after a failed read, so an empty result is also held for a
        // second.
        cached = Collections.unmodifiableMap(m); cachedAt = now;
        return cached;
    }
}
