package morph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * MorphMenu search by mod.
 *
 * A query matches an entity when it is contained in the entity's namespace or
 * in the mod's display name, or when it loosely matches either of them.
 */
public final class MorphModFilter {
    private MorphModFilter() {}

    /** Aliases mapped onto namespaces. */
    private static final Map<String, String> ALIASES = Map.of(
        "vanilla", "minecraft",
        "vanilla minecraft", "minecraft",
        "default", "minecraft"
    );

    /** Minimum query length for fuzzy matching. */
    private static final int LOOSE_MIN_LENGTH = 5;

    /** Display name cache per namespace. */
    private static final Map<String, String> DISPLAY_NAMES = new LinkedHashMap<>();

    /**
     * Filled once on first use. Entity types registered after that are not listed.
     */
    private static List<String> cachedNamespaces = null;

    /** Trim + lowercase + alias normalization. Null-safe; null gives "". */
    public static String normalize(String q) {
        if (q == null) return "";
        q = q.trim().toLowerCase(Locale.ROOT);
        // Aliases match only the whole trimmed query, so "Vanilla" becomes "minecraft".
        return ALIASES.getOrDefault(q, q);
    }

    /**
     * Search core: namespace or display name "contains", or
     * subsequence fuzzy match. Empty or blank query matches nothing.
     */
    public static boolean matches(EntityType<?> type, String query) {
        if (type == null) return false;
        String q = normalize(query);
        if (q.isEmpty()) return false;
        ResourceLocation id = EntityType.m_20613_(type);
        if (id == null) return false;
        String ns = id.m_135827_().toLowerCase(Locale.ROOT);
        // The plain namespace check runs first, before the display name lookup.
        if (ns.contains(q)) return true;
        String disp = displayName(ns);
        // The loose match is tried on the namespace and also on a non-empty display name.
        return (!disp.isEmpty() && disp.contains(q))
            || looseMatch(ns, q)
            || (!disp.isEmpty() && looseMatch(disp, q));
    }

    /**
     * Fuzzy "subsequence" match ignoring characters that are not letters or digits.
     * Queries shorter than {@link #LOOSE_MIN_LENGTH} never match.
     */
    public static boolean looseMatch(String candidate, String query) {
        if (candidate == null) return false;
        String q = strip(normalize(query));
        // Length is counted after stripping, so "ice&f" becomes "icef" (4 characters) and never
        // loose-matches.
        if (q.length() < LOOSE_MIN_LENGTH) return false;
        String c = strip(candidate.toLowerCase(Locale.ROOT));
        if (c.isEmpty() || c.length() < q.length()) return false;
        int qi = 0;
        // This is a greedy in-order match. "drberk" matches "dragonsofberk" through d, r, then b,
        // e, r, k.
        for (int i = 0; i < c.length() && qi < q.length(); i++) if (c.charAt(i) == q.charAt(qi)) qi++;
        return qi == q.length();
    }

    private static String strip(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (Character.isLetterOrDigit(ch)) b.append(ch);
        }
        return b.toString();
    }

    /** Lowercase mod display name for a namespace, or "" if unknown. */
    public static String displayName(String namespace) {
        if (namespace == null || namespace.isEmpty()) return "";
        String cached = DISPLAY_NAMES.get(namespace);
        // Unknown namespaces are cached as "", so ModList is asked only once per namespace.
        if (cached != null) return cached;
        String disp = "";
        try {
            Optional<? extends ModContainer> mod = ModList.get().getModContainerById(namespace);
            if (mod.isPresent()) disp = mod.get().getModInfo().getDisplayName().toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {}
        DISPLAY_NAMES.put(namespace, disp);
        return disp;
    }

    /** All namespaces of registered entity types. */
    public static List<String> namespaces() {
        List<String> cached = cachedNamespaces;
        if (cached != null) return cached;
        LinkedHashSet<String> set = new LinkedHashSet<>();
        try {
            for (ResourceLocation id : ForgeRegistries.ENTITY_TYPES.getKeys()) set.add(id.m_135827_());
        } catch (Throwable ignored) {}
        cachedNamespaces = new ArrayList<>(set);
        return cachedNamespaces;
    }

    /** Matching namespaces followed by matching display names. */
    public static List<String> suggestions(String query) {
        // The contains checks use the lowercased query without aliases. looseMatch normalizes the
        // raw query itself, so aliases still reach it.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String ns : namespaces()) {
            // An empty query lists every namespace.
            if (!q.isEmpty() && !ns.contains(q) && !looseMatch(ns, query)) continue;
            out.add(ns);
        }
        for (String ns : namespaces()) {
            String disp = displayName(ns);
            // Display names equal to a namespace, or already added, are skipped to avoid
            // duplicates.
            if (disp.isEmpty() || disp.equals(ns)) continue;
            if ((q.isEmpty() || disp.contains(q) || looseMatch(disp, query)) && !out.contains(disp)) {
                out.add(disp);
            }
        }
        return out;
    }

    /** Number of registered entity types matching the query. */
    public static int count(String query) {
        // A blank query returns 0 without scanning the registry.
        if (normalize(query).isEmpty()) return 0;
        int n = 0;
        try {
            for (EntityType<?> t : ForgeRegistries.ENTITY_TYPES) {
                if (matches(t, query)) n++;
            }
        } catch (Throwable ignored) {}
        return n;
    }
}
