package morph;

import java.util.List;
import java.util.Locale;

/**
 * Morph boyutundan üçüncü şahıs kamera mesafesi çarpanı. Oyuncu boyu (1.8) 1.0 sayılır;
 * çarpan morph'un en büyük ölçüsüyle orantılıdır ve [0.5, tavan] aralığında kalır.
 *
 * <p>Ayar girdileri {@code modid:varlik=carpan} ya da {@code modid:*=carpan} biçimindedir ve
 * boyut çarpanını çarpar; config girdileri yerleşiklerden önce aranır, tam id namespace
 * girdisinden önce gelir.
 */
public final class MorphCameraProfile {

    private static final float PLAYER_HEIGHT = 1.8F;
    private static final double MIN_FACTOR = 0.5;

    /** Modeli kutusundan çok daha büyük çizilen ejderha modları (bkz. MorphMenuScale'in kutuları). */
    private static final List<String> BUILT_IN = List.of(
            "bookofdragons:*=1.5",
            "dragonsofberk:*=1.5");

    private MorphCameraProfile() {}

    public static List<String> builtInOverrides() {
        return BUILT_IN;
    }

    public static double multiplier(float width, float height, double maxScale, String morphId, List<String> overrides) {
        return clamp(sizeFactor(width, height) * overrideFactor(morphId, overrides), maxScale);
    }

    public static String describe(String morphId, float width, float height, double master, double maxScale,
                                  List<String> overrides, double base) {
        double size = sizeFactor(width, height);
        double factor = overrideFactor(morphId, overrides);
        double mult = multiplier(width, height, maxScale, morphId, overrides);
        return String.format(Locale.ROOT,
                "boyut %.2fx%.2f -> boyut carpani %.2f x ayar %.2f = %.2f (tavan %.2f) -> mesafe %.2f blok (master %.2f)",
                width, height, size, factor, mult, maxScale, base * master * mult, master);
    }

    private static double sizeFactor(float width, float height) {
        return Math.max(width, height) / PLAYER_HEIGHT;
    }

    private static double clamp(double value, double maxScale) {
        return Math.max(MIN_FACTOR, Math.min(Math.max(MIN_FACTOR, maxScale), value));
    }

    private static double overrideFactor(String morphId, List<String> overrides) {
        Double v = lookup(morphId, overrides);
        if (v == null) v = lookup(morphId, BUILT_IN);
        return v != null ? v : 1.0;
    }

    private static Double lookup(String morphId, List<String> entries) {
        if (morphId == null || entries == null) return null;
        int colon = morphId.indexOf(':');
        String wildcard = colon > 0 ? morphId.substring(0, colon) + ":*" : null;
        Double byNamespace = null;
        for (String entry : entries) {
            int eq = entry == null ? -1 : entry.indexOf('=');
            if (eq <= 0) continue;
            String id = entry.substring(0, eq).trim();
            double v;
            try {
                v = Double.parseDouble(entry.substring(eq + 1).trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (v <= 0.0) continue;
            if (id.equals(morphId)) return v;
            if (byNamespace == null && id.equals(wildcard)) byNamespace = v;
        }
        return byNamespace;
    }
}
