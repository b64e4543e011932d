package morph;

import java.util.Map;
import java.util.Set;

/**
 * Правила хранения вариантов мобов по их config-ключам и NBT-типам.
 *
 * <p><b>Флаго-ключи</b> — ключи типа byte. Исключение — ключи из
 * {@link #BYTE_VALUE_KEYS} (например, {@code Color}): их значение значимо,
 * поэтому такой моб не считается чисто флаговым.</p>
 *
 * <p><b>Незначимый вариант</b> — моб без config-ключей или только с флаго-ключами,
 * если он не детёныш.</p>
 */
public final class VariantFlagPolicy {

    /** Ключ признака детёныша; в решении о флагах не участвует. */
    public static final String BABY_KEY = "IsBaby";

    /** byte-ключи, значение которых значимо — такой моб не считается чисто флаговым. */
    public static final Set<String> BYTE_VALUE_KEYS = Set.of("Color");

    /** NBT-тип byte. */
    public static final int TAG_BYTE = 1;

    private VariantFlagPolicy() {}

    /**
     * {@code true}, если все config-ключи моба (кроме {@code IsBaby}) — byte-флаги,
     * либо ключей нет вовсе. {@code false}, если есть значимый byte-ключ
     * (например, {@code Color}) либо ключ не byte.
     *
     * @param keyTypes config-ключи моба и их NBT-типы
     * @return {@code true}, если у моба только флаго-ключи
     */
    public static boolean isFlagOnly(final Map<String, Integer> keyTypes) {
        // A null or empty map counts as flag-only.
        if (keyTypes == null || keyTypes.isEmpty()) return true;
        for (final Map.Entry<String, Integer> e : keyTypes.entrySet()) {
            final String key = e.getKey();
            if (BABY_KEY.equals(key)) continue; // не участвует во флаго-решении
            // Color makes the result false whatever its type. For example, {Color:1} → false, but
            // {Sheared:1, IsBaby:1} → true.
            if (BYTE_VALUE_KEYS.contains(key)) return false;
            final Integer type = e.getValue();
            // A null type counts as not byte.
            if (type == null || type != TAG_BYTE) return false;
        }
        return true;
    }

    /**
     * {@code true}, если вариант ничем не отличается от простого моба:
     * ключей нет, либо есть только флаго-ключи и моб не детёныш.
     *
     * @param keyTypes config-ключи моба и их NBT-типы
     * @param isBaby   {@code true}, если моб — детёныш
     * @return {@code true}, если вариант незначим
     */
    public static boolean isRedundantPlain(final Map<String, Integer> keyTypes, final boolean isBaby) {
        // A mob with no keys is redundant even if it is a baby. Otherwise a baby is never
        // redundant. For example, a map holding only IsBaby with isBaby true → false.
        if (keyTypes == null || keyTypes.isEmpty()) return true;
        return isFlagOnly(keyTypes) && !isBaby;
    }
}
