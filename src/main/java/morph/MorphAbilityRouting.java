package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import morph.handler.MutantMorphPolicy;

/**
 * Pure routing and policy decisions for the ability key, the ability HUD, the Frostmaw
 * abilities, the Ice and Fire dragon breath stream and carrying by size.
 */
public final class MorphAbilityRouting {

    private MorphAbilityRouting() {}

    /** The Frostmaw's two key abilities. */
    public enum FrostmawAbility { ICE_BREATH, ICE_CRYSTAL }

    private static final String MINECRAFT_NS = "minecraft";

    /**
     * Vanilla morphs the ability dispatcher has a branch for. Every other namespace (modded
     * creatures) is routed too: it has its own branch or falls back to the generic creature
     * attack.
     */
    private static final Set<String> VANILLA_ROUTED = Set.of(
            "skeleton", "stray", "wither_skeleton", "pillager", "vindicator", "llama", "trader_llama",
            "shulker", "evoker", "blaze", "ghast", "wither", "witch", "creeper", "enderman",
            "cave_spider", "chicken", "warden", "snow_golem", "axolotl", "bee", "frog", "goat",
            "panda", "allay", "iron_golem", "zombie", "husk", "guardian", "elder_guardian", "wolf",
            "cat", "ocelot", "polar_bear", "ravager", "illusioner", "slime", "magma_cube",
            "ender_dragon", "phantom", "vex", "silverfish", "endermite", "sniffer", "camel",
            "hoglin", "zoglin", "squid", "glow_squid", "rabbit", "fox", "parrot", "drowned");

    /** Routed morphs whose branch only explains their passive: no cooldown row on the HUD. */
    private static final Set<String> PASSIVE_ONLY = Set.of("zombie", "husk", "cat", "ocelot");

    private static final Set<String> ICE_AND_FIRE_DRAGONS = Set.of("fire_dragon", "ice_dragon", "lightning_dragon");
    private static final Set<String> AC_BEAM_BOSSES = Set.of("tremorzilla", "luxtructosaurus");

    /** Cooldown keys set outside the per-species key (see the ability handlers). */
    private static final String KEY_FROSTMAW_BREATH = "frostmaw_breath";
    private static final String KEY_FROSTMAW_QUAKE = "frostmaw_quake";
    private static final String KEY_DRAGON_STREAM = "dragon_breath_stream";
    private static final String KEY_AC_BEAM = "ac_beam_stream";
    private static final String KEY_SCULPTOR = "sculptor_guard";
    private static final String POKEMON_KEY_PREFIX = "pokemon:";
    private static final String POKEMON_SKILL_SUFFIX = ":skill";

    /** True when pressing the ability key does something for this morph. */
    public static boolean hasActiveAbility(String namespace, String key) {
        if (key == null || key.isEmpty()) return false;
        if (namespace == null || namespace.isEmpty() || MINECRAFT_NS.equals(namespace)) {
            return VANILLA_ROUTED.contains(key);
        }
        return true;
    }

    /** True for the Cobblemon Pokémon entity. */
    public static boolean isPokemon(String namespace, String species) {
        return CobblemonSupport.COBBLEMON_NS.equals(namespace) && "pokemon".equals(species);
    }

    /** Cooldown key of a Pokémon species' signature move (I). */
    public static String pokemonCooldownKey(String species) {
        return pokemonCooldownKey(species, false);
    }

    /** Cooldown key of a Pokémon species' move (I) or special skill (shift+I). */
    public static String pokemonCooldownKey(String species, boolean skill) {
        String sp = species == null ? "" : species.trim().toLowerCase(Locale.ROOT);
        return POKEMON_KEY_PREFIX + sp + (skill ? POKEMON_SKILL_SUFFIX : "");
    }

    /** Every cooldown key the species' ability key can set; the HUD shows the longest one. */
    public static List<String> cooldownKeys(String species) {
        List<String> keys = new ArrayList<>();
        if (species == null || species.isEmpty()) return keys;
        keys.add(species);
        if ("frostmaw".equals(species)) {
            keys.add(KEY_FROSTMAW_BREATH);
            keys.add(KEY_FROSTMAW_QUAKE);
        } else if (ICE_AND_FIRE_DRAGONS.contains(species)) {
            keys.add(KEY_DRAGON_STREAM);
        } else if (AC_BEAM_BOSSES.contains(species)) {
            keys.add(KEY_AC_BEAM);
        } else if ("sculptor".equals(species)) {
            keys.add(KEY_SCULPTOR);
        } else if (MutantMorphPolicy.isMutant(species)) {
            keys.add(species + MutantMorphPolicy.SECONDARY_COOLDOWN_KEY);
        }
        return keys;
    }

    /**
     * Rows of the ability HUD. Dragons: one per breath, secondary and charge gauge. Pokémon: the
     * move and the skill. Other morphs: one cooldown row when the key does something beyond
     * explaining a passive.
     */
    public static int hudRowCount(String namespace, String species, boolean dragon, boolean breath,
            boolean secondary, boolean chargeable) {
        if (dragon) return (breath ? 1 : 0) + (secondary ? 1 : 0) + (chargeable ? 1 : 0);
        if (isPokemon(namespace, species)) return 2;
        if (!hasActiveAbility(namespace, species)) return 0;
        boolean vanilla = namespace == null || namespace.isEmpty() || MINECRAFT_NS.equals(namespace);
        return vanilla && PASSIVE_ONLY.contains(species) ? 0 : 1;
    }

    /** Sneak + I casts the ice crystal; plain I the ice breath. */
    public static FrostmawAbility frostmawAbility(boolean sneaking) {
        return sneaking ? FrostmawAbility.ICE_CRYSTAL : FrostmawAbility.ICE_BREATH;
    }

    /**
     * Ground quake on right-click of a block: sneaking (so plain right-click still uses doors
     * and chests), with an empty main hand, standing on the ground.
     */
    public static boolean frostmawGroundQuakeAllowed(boolean sneaking, boolean mainHandEmpty, boolean onGround) {
        return sneaking && mainHandEmpty && onGround;
    }

    /** Frostmaw animation clips for the ground quake, first existing one plays. */
    public static String[] frostmawGroundClips() {
        return new String[] {"SLAM_ANIMATION", "LAND_ANIMATION"};
    }

    /** Frostmaw animation clips for the ability key ({@link #frostmawAbility}). */
    public static String[] frostmawClipNames(boolean shift) {
        return frostmawAbility(shift) == FrostmawAbility.ICE_CRYSTAL
                ? new String[] {"ICE_BALL_ANIMATION", "ROAR_ANIMATION"}
                : new String[] {"ICE_BREATH_ANIMATION"};
    }

    /** Melee clips for specific LLibrary-animated entity classes; empty when none. */
    public static String[] attackClipsFor(String entityClassName) {
        if (entityClassName == null) return new String[0];
        String simple = entityClassName.substring(entityClassName.lastIndexOf('.') + 1);
        return switch (simple) {
            case "EntityFrostmaw" -> new String[] {"SWIPE_ANIMATION", "SWIPE_TWICE_ANIMATION"};
            case "EntityWroughtnaut" -> new String[] {"ATTACK_ANIMATION", "ATTACK_TWICE_ANIMATION",
                    "ATTACK_THRICE_ANIMATION"};
            case "EntityNaga" -> new String[] {"SWOOP_ANIMATION", "SPIT_ANIMATION"};
            case "EntityFoliaath" -> new String[] {"ATTACK_ANIMATION"};
            default -> new String[0];
        };
    }

    /**
     * Ice and Fire dragon age, 0 (unknown: treated as grown) or 0.35 (hatchling) .. 1 (adult),
     * mapped to 0 .. 1.
     */
    private static double ageProgress(float ageFactor) {
        if (ageFactor <= 0.0F) return 1.0;
        return Math.max(0.0, Math.min(1.0, (ageFactor - 0.35) / 0.65));
    }

    /** Ticks between two breath pulses: 6 for a hatchling down to 3 for an adult. */
    public static int dragonPulseInterval(float ageFactor) {
        return (int) Math.round(6.0 - 3.0 * ageProgress(ageFactor));
    }

    /** Length of a breath stream in ticks: 3 s for a hatchling up to 6 s for an adult. */
    public static int dragonStreamTicks(float ageFactor) {
        return (int) Math.round(60.0 + 60.0 * ageProgress(ageFactor));
    }

    /**
     * Carry size ratio: a dragon hatchling only carries prey up to its own size, growing to the
     * configured ratio as an adult; other carriers use the configured ratio.
     */
    public static double carrySizeRatio(boolean dragon, float age, double configuredRatio) {
        if (!dragon || age <= 0.0F || configuredRatio <= 1.0) return configuredRatio;
        return 1.0 + (configuredRatio - 1.0) * ageProgress(age);
    }

    /** Linear size of a box: the cube root of its volume. */
    public static double carrySizeScore(float width, float height) {
        double w = Math.max(0.0F, width);
        double h = Math.max(0.0F, height);
        return Math.cbrt(w * w * h);
    }

    /** The target fits when its size is at most the carrier's times the ratio. */
    public static boolean canCarryBySize(double carrierScore, double targetScore, double ratio) {
        return targetScore <= carrierScore * ratio;
    }

    /** Lang key suffix for the grab message of a grip ("MOUTH" -> ".mouth"); "" when unknown. */
    public static String grabMessageSuffix(String gripName) {
        if (gripName == null || gripName.isEmpty()) return "";
        return "." + gripName.toLowerCase(Locale.ROOT);
    }
}
