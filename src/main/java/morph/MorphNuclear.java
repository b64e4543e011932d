package morph;

import java.util.List;
import java.util.Locale;

/**
 * Alex's Caves nuclear / radiation damage and effect recognition for morphed players.
 * Pure string logic — no Minecraft imports, no registry lookups.
 */
public final class MorphNuclear {

    private MorphNuclear() {}

    /** Alex's Caves damage-type registry ids (namespace:path), matched directly. */
    public static final List<String> NUCLEAR_TYPE_IDS = List.of(
            "alexscaves:nuke",
            "alexscaves:raygun"
    );

    /** Alex's Caves radiation damage type. */
    public static final String RADIATION_TYPE_ID = "alexscaves:radiation";

    /** Death-message ids that also count as nuclear damage when the type id does not match. */
    public static final List<String> DAMAGE_MSG_IDS = List.of("radiation", "nuke", "raygun");

    /** Alex's Caves mob effects to block for a morphed player. */
    public static final List<String> BLOCKED_EFFECT_IDS = List.of(
            "alexscaves:irradiated"
    );

    /**
     * True if the damage counts as nuclear. Matches a nuclear damage-type id directly, or
     * falls back to the death-message id. Absent/blank ids never match.
     */
    public static boolean isNuclearDamage(String typeId, String msgId) {
        String t = norm(typeId); // norm never returns null
        // The radiation id is not in NUCLEAR_TYPE_IDS, so it is checked separately. This makes it
        // count here but not in taggedAsExplosion.
        if (!t.isEmpty() && (NUCLEAR_TYPE_IDS.contains(t) || t.equals(RADIATION_TYPE_ID))) {
            return true;
        }
        String m = norm(msgId);
        // The message id is normalised too, so " Nuke " and "NUKE" both match "nuke".
        return !m.isEmpty() && DAMAGE_MSG_IDS.contains(m);
    }

    /** True if the effect is a blocked nuclear status (e.g. {@code alexscaves:irradiated}). */
    public static boolean isBlockedEffect(String effectId) {
        String e = norm(effectId); // norm never returns null
        return !e.isEmpty() && BLOCKED_EFFECT_IDS.contains(e);
    }

    /** True if {@code typeId} is one of {@link #NUCLEAR_TYPE_IDS}, matched by exact id. */
    public static boolean taggedAsExplosion(String typeId) {
        // A null or blank id normalises to "", which is never in the list, so the result is false.
        return NUCLEAR_TYPE_IDS.contains(norm(typeId)); // norm never returns null
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the default locale, so ids with 'I' still
     * match. A null id becomes "".
     */
    public static String norm(String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }
}
