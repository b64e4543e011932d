package morph.trait;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Parses the innate-trait config lists (INNATE_TRAITS / INNATE_TRAITS_NEVER).
 *
 * <p>Each entry has the form {@code "entity_id=trait_id[,trait_id...]"}, for example
 * {@code "minecraft:pig=fall_negate,night_vision"}. In the never-list an entry without
 * {@code "="} (just the entity id) excludes every innate trait of that entity. Blank entries
 * and entries starting with {@code "#"} are ignored. Unknown trait ids are reported by the
 * caller when {@link MorphTraitRegistry#create} finds no such trait.
 */
public final class InnateTraits {

    private InnateTraits() {}

    /** The usable config entries, trimmed and lower-cased, in order. */
    public static List<String> listOf(List<? extends String> configEntries) {
        List<String> out = new ArrayList<>();
        if (configEntries == null) return out;
        for (String raw : configEntries) {
            String entry = normalize(raw);
            if (!entry.isEmpty()) out.add(entry);
        }
        return out;
    }

    /**
     * Trait ids configured for {@code entityId} in {@code innateEntries}, in config order and
     * without duplicates, minus those the never-list excludes for that entity.
     */
    public static Iterable<String> traitIdsFor(String entityId, List<? extends String> innateEntries,
            List<? extends String> innateNever) {
        Set<String> ids = new LinkedHashSet<>();
        String entity = normalize(entityId);
        if (entity.isEmpty()) return ids;
        for (String entry : listOf(innateEntries)) {
            int eq = entry.indexOf('=');
            if (eq <= 0 || !entity.equals(entry.substring(0, eq).trim())) continue;
            addTraitIds(entry.substring(eq + 1), ids);
        }
        if (ids.isEmpty()) return ids;
        for (String entry : listOf(innateNever)) {
            int eq = entry.indexOf('=');
            if (eq < 0) {
                if (entity.equals(entry)) ids.clear();
                continue;
            }
            if (eq == 0 || !entity.equals(entry.substring(0, eq).trim())) continue;
            Set<String> excluded = new LinkedHashSet<>();
            addTraitIds(entry.substring(eq + 1), excluded);
            ids.removeAll(excluded);
        }
        return ids;
    }

    private static void addTraitIds(String list, Set<String> out) {
        for (String part : list.split("[,;|]")) {
            String id = part.trim();
            if (!id.isEmpty()) out.add(id);
        }
    }

    private static String normalize(String raw) {
        if (raw == null) return "";
        String s = raw.trim().toLowerCase(Locale.ROOT);
        return s.startsWith("#") ? "" : s;
    }
}
