package morph;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Seeds a mob's own NBT scale key into a morph's NBT when it is absent or not positive,
 * so the morph does not render at the mob's default (small) scale.
 *
 * <p>Rules come from a config list of {@code modid:entityid=NbtKey:value}; {@link #BUILTIN}
 * holds the defaults, and a configured rule for the same id takes precedence.
 */
public final class MorphRenderScaleFix {

    private MorphRenderScaleFix() {}

    /** One scale rule: seed {@code nbtKey}=value into the NBT when absent or {@code <= 0}. */
    private record Rule(String nbtKey, float value) {}

    /** Always-on default rules. */
    private static final Map<String, Rule> BUILTIN = Map.of(
            "iceandfire:sea_serpent", new Rule("Scale", 1.0f),
            "alexsmobs:comb_jelly", new Rule("JellyScale", 1.0f));

    /** Cached parsed rules + the raw config string they were parsed from. */
    private static volatile Map<String, Rule> rules = Map.of();
    /**
     * null never equals String.valueOf(list), even when the list is null (which gives "null"), so
     * the first call always parses.
     */
    private static volatile String rulesRaw = null;

    /** True when a scale rule exists for this type. */
    public static boolean hasRule(EntityType<?> type) {
        return ruleFor(type) != null;
    }

    /**
     * Returns {@code nbt} with the rule's scale seeded iff it is absent or {@code <= 0}.
     * When seeding, the result is a copy with the key set — never the input. When already
     * positive, the same instance is returned. A null {@code nbt} starts a fresh tag; with no
     * rule, {@code nbt} is returned as is.
     */
    public static CompoundTag seed(EntityType<?> type, CompoundTag nbt) {
        Rule rule = ruleFor(type);
        if (rule == null) return nbt; // no rule → untouched, even null
        CompoundTag target = nbt != null ? nbt : new CompoundTag();
        // An absent key counts as 0, so it is seeded.
        float current = target.m_128441_(rule.nbtKey()) ? target.m_128457_(rule.nbtKey()) : 0f;
        if (current > 0f) return target; // already set → leave the tag untouched
        CompoundTag copy = target.m_6426_(); // copy before writing — never mutate the input tag
        copy.m_128350_(rule.nbtKey(), rule.value());
        return copy;
    }

    /**
     * Seed the rule's scale into the entity's saved NBT and load it back when seeding was
     * needed. No-op for types without a rule or an already positive scale.
     */
    public static void applyTo(LivingEntity entity) {
        if (entity == null) return;
        try {
            EntityType<?> type = entity.m_6095_();
            if (!hasRule(type)) return;
            // The entity is saved into a fresh tag, so seed may return that same tag.
            CompoundTag nbt = entity.m_20240_(new CompoundTag());
            CompoundTag seeded = seed(type, nbt); // new copy only when a seed was needed
            // An identity comparison suffices because seed returns the input instance when nothing
            // needed seeding.
            if (seeded != nbt) entity.m_20258_(seeded);
        } catch (Throwable ignored) { /* best-effort; never break morph activation */ }
    }

    /** Name of the scale getter matching this type's built-in rule (debug), else null. */
    public static String debugGetterName(EntityType<?> type) {
        // Only the two built-in ids have getter names; configured rules give null.
        ResourceLocation id = EntityType.m_20613_(type);
        if (id == null) return null;
        return switch (id.toString()) {
            case "iceandfire:sea_serpent" -> "getSeaSerpentScale";
            case "alexsmobs:comb_jelly" -> "getJellyScale";
            default -> null;
        };
    }

    // ------------------------------------------------------------------
    // Config rules: "modid:entityid=NbtKey:floatValue"
    // ------------------------------------------------------------------

    private static Rule ruleFor(EntityType<?> type) {
        if (type == null) return null;
        try {
            ResourceLocation id = EntityType.m_20613_(type);
            if (id == null) return null;
            Rule configured = rules().get(id.toString());
            // A configured rule for an id replaces the built-in rule for that id.
            return configured != null ? configured : BUILTIN.get(id.toString());
        } catch (Throwable t) {
            return null;
        }
    }

    /** Parsed config rules, re-parsed only when the config list changes. */
    private static Map<String, Rule> rules() {
        List<? extends String> list;
        try {
            list = Config.RENDER_SCALE_NBT.get();
        } catch (Throwable t) {
            return Map.of();
        }
        // The list's string form is the cache key. An unchanged list reuses the parsed rules
        // without reparsing.
        String raw = String.valueOf(list);
        if (raw.equals(rulesRaw)) return rules;
        Map<String, Rule> parsed = new HashMap<>();
        if (list != null) {
            for (String entry : list) {
                String[] parts = split(entry);
                // A later entry for the same id overwrites an earlier one.
                if (parts != null) parsed.put(parts[0], new Rule(parts[1], Float.parseFloat(parts[2])));
            }
        }
        Map<String, Rule> frozen = Collections.unmodifiableMap(parsed);
        rules = frozen;
        rulesRaw = raw;
        return frozen;
    }

    /**
     * Split {@code "modid:entityid=NbtKey:floatValue"} → {id, nbtKey, valueStr}, or {@code null}
     * when malformed; never throws on bad config input.
     */
    private static String[] split(String entry) {
        try {
            if (entry == null) return null;
            int eq = entry.indexOf('=');
            // Using the last ':' keeps the id's own colon in the id. For example,
            // "iceandfire:sea_serpent=Scale:1.0" splits into "iceandfire:sea_serpent", "Scale" and
            // "1.0".
            int colon = entry.lastIndexOf(':'); // the last ':' separates the value
            // An entry is rejected when it has no id before '=', or no ':' after '=' for the
            // value.
            if (eq <= 0 || colon <= eq) return null;
            String id = entry.substring(0, eq).trim();
            String key = entry.substring(eq + 1, colon).trim();
            String rawValue = entry.substring(colon + 1).trim();
            if (id.isEmpty() || key.isEmpty()) return null;
            // The negated comparison also rejects NaN. Unparseable text throws and is caught
            // below.
            if (!(Float.parseFloat(rawValue) > 0f)) return null; // must be a positive float
            return new String[]{id, key, rawValue};
        } catch (Throwable ignored) {
            return null;
        }
    }
}
