/*
 * Maps a dragon DNA value onto one of four variants and builds a name-based UUID from a species
 * key and the clamped DNA, so the same pair always gives the same identity.
 */
package morph;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public final class DnaVariantPolicy {
    public static final int DNA_VARIANT_COUNT = 4;

    public static final String DNA_TAG = "morphosof:dna";

    static final String IDENTITY_NAMESPACE = "morphosof:bookofdragons:dna:";

    private DnaVariantPolicy() {
    }

    /**
     * Negative values become 0 and anything above 3 becomes 3, so 7 gives 3.
     */
    public static int clamp(int dna) {
        int last = DNA_VARIANT_COUNT - 1;
        if (dna < 0) return 0;
        return Math.min(dna, last);
    }

    public static boolean isDnaVariant(Map<String, Integer> keyTypes) {
        return keyTypes != null && keyTypes.containsKey(DNA_TAG);
    }

    public static UUID identity(String speciesKey, int dna) {
        // A null species key is written as "?", and DNA is clamped first, so dna 9 and dna 3 share
        // one UUID.
        String key = IDENTITY_NAMESPACE + (speciesKey == null ? "?" : speciesKey) + ":" + clamp(dna);
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }
}
