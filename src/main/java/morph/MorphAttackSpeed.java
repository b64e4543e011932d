package morph;

import java.util.ArrayList;
import java.util.List;

/**
 * Morph saldırı hızı (saniyedeki tam vuruş) hesapları. Vanilya oyuncu tabanı 4.0'dır.
 *
 * <p>Geçersiz kılma girdileri {@code modid:varlik=deger} ya da bir modun tümü için
 * {@code modid:*=deger} biçimindedir; listede önce gelen kazanır (config girdileri
 * yerleşiklerin önüne konur), tam id namespace girdisinden önce aranır.
 */
public final class MorphAttackSpeed {

    /** Oyuncunun çıplak el saldırı hızı tabanı. */
    private static final double BASE = 4.0;
    private static final double MIN = 0.1;
    private static final double MAX = 1024.0;

    /** Yerleşik değerler: vanilya moblarının kendi vuruş aralıkları (20 / aralık tick'i). */
    private static final List<String> DEFAULTS = List.of(
            "minecraft:iron_golem=2.0",
            "minecraft:ravager=2.0",
            "minecraft:hoglin=2.0",
            "minecraft:zoglin=2.0",
            "minecraft:warden=1.1");

    private MorphAttackSpeed() {}

    public static List<String> defaultOverrides() {
        return DEFAULTS;
    }

    /** Config girdileri önde, yerleşikler arkada. */
    public static List<String> mergedOverrides(List<? extends String> configList) {
        List<String> out = new ArrayList<>();
        if (configList != null) {
            for (String e : configList) {
                if (e != null && parse(e) != null) out.add(e.trim());
            }
        }
        out.addAll(DEFAULTS);
        return out;
    }

    /** Morph'un hedef saldırı hızı: geçersiz kılma, yoksa verideki değer, yoksa 4.0. */
    public static double resolve(String morphId, double dataAttackSpeed, List<String> overrides) {
        Double v = lookup(morphId, overrides);
        if (v == null) v = dataAttackSpeed > 0.0 ? dataAttackSpeed : BASE;
        return clamp(v);
    }

    public static double clamp(double value) {
        if (Double.isNaN(value)) return BASE;
        return Math.max(MIN, Math.min(MAX, value));
    }

    /** Eşya değiştiricileri uygulanmış toplamın 4.0 tabanına göre farkı. */
    public static double itemSpeedDelta(double totalWithItem) {
        return totalWithItem - BASE;
    }

    /** Elde eşya varken hedef toplam: eşyanın oyuncu hızına oranı morph hızına uygulanır. */
    public static double totalWithHeldItem(double morphOverride, double itemDelta) {
        return clamp(morphOverride * (BASE + itemDelta) / BASE);
    }

    /** Eşyanın toplamsal farkı eklendiğinde {@code total} verecek taban. */
    public static double baseForTotal(double total, double itemDelta) {
        return total - itemDelta;
    }

    private static Double lookup(String morphId, List<String> overrides) {
        if (morphId == null || morphId.isEmpty() || overrides == null) return null;
        int colon = morphId.indexOf(':');
        String wildcard = colon > 0 ? morphId.substring(0, colon) + ":*" : null;
        Double byNamespace = null;
        for (String entry : overrides) {
            Object[] p = entry == null ? null : parse(entry);
            if (p == null) continue;
            if (p[0].equals(morphId)) return (Double) p[1];
            if (byNamespace == null && p[0].equals(wildcard)) byNamespace = (Double) p[1];
        }
        return byNamespace;
    }

    /** {@code {id, deger}} ya da bozuk girdi için null. */
    private static Object[] parse(String entry) {
        int eq = entry.indexOf('=');
        if (eq <= 0) return null;
        try {
            double v = Double.parseDouble(entry.substring(eq + 1).trim());
            return v > 0.0 ? new Object[] {entry.substring(0, eq).trim(), v} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
