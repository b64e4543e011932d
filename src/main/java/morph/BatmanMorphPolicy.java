/*
 * Holds the fixed tables that describe how each batman_mod registry path behaves as a morph:
 * attack and ability animation clips, projectile class names, hitbox sizes, speed overrides and
 * the list of morphable paths. Every lookup first normalizes its input with pathOf, so case and
 * surrounding whitespace do not matter. Derived answers such as cooldowns, ability presence and
 * labels are computed from these tables on each call.
 */
package morph;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class BatmanMorphPolicy {
    public static final String NS = "batman_mod";
    public static final int POSE_ONLY_COOLDOWN = 1;

    private BatmanMorphPolicy() {
    }

    /**
     * Lowercases before comparing but does not trim, so a namespace with surrounding spaces does
     * not match.
     */
    public static boolean isBatman(String namespace) {
        return namespace != null && NS.equals(namespace.toLowerCase(Locale.ROOT));
    }

    /**
     * A null path becomes an empty string, which matches no table entry, so every lookup built on
     * this returns its default.
     */
    public static String pathOf(String registryPath) {
        if (registryPath == null) {
            return "";
        }
        return registryPath.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the clip played for a normal attack, or null for paths without one. Paths absent
     * here can still have an ability clip.
     */
    public static String attackClip(String registryPath) {
        return switch (pathOf(registryPath)) {
            case "league_assassin" -> "kick1";
            case "ras_al_ghul" -> "kick1";
            case "fear_zombie" -> "attack1";
            case "fear_crow" -> "attack";
            case "ace" -> "attack";
            case "bat_cow" -> "attack";
            default -> null;
        };
    }

    /**
     * Some paths appear here but have no attack clip, such as the vehicles; the_bat_pod, for
     * example, only has "cannonfire".
     */
    public static String abilityClip(String registryPath) {
        return switch (pathOf(registryPath)) {
            case "league_assassin" -> "shuriken";
            case "ras_al_ghul" -> "reinforce";
            case "fear_zombie" -> "spawn";
            case "ace" -> "agro";
            case "the_bat_pod" -> "cannonfire";
            case "tankmobile" -> "battlemode";
            case "the_tumbler" -> "boost";
            case "robin_cycle" -> "launch";
            default -> null;
        };
    }

    /**
     * Returns a fully qualified class name that BatmanMorphBridge loads by name. Several paths
     * share one projectile class.
     */
    public static String projectileClass(String registryPath) {
        return switch (pathOf(registryPath)) {
            case "league_assassin" -> "net.mcreator.batmanmod.entity.ThrowingStarProjEntity";
            case "tankmobile", "the_tumbler", "the_bat_pod" -> "net.mcreator.batmanmod.entity.RubberBulletEntity";
            case "batwing_mkii", "batmobile_beyond" -> "net.mcreator.batmanmod.entity.HomingMissileEntity";
            default -> null;
        };
    }

    /**
     * Paths with a projectile wait 2 seconds; every other path, including clip-only and unknown
     * paths, gets POSE_ONLY_COOLDOWN.
     */
    public static int abilityCooldownSeconds(String registryPath) {
        return projectileClass(registryPath) != null ? 2 : POSE_ONLY_COOLDOWN;
    }

    /**
     * Returns {width, height, eye height} for the path, or null when the path is not in the table.
     */
    public static float[] dimensions(String registryPath) {
        return DIMENSIONS.get(pathOf(registryPath));
    }

    /**
     * Built once during class initialization. Its keys are the same 28 paths as MORPHABLE_PATHS,
     * and insertion order is kept.
     */
    private static final Map<String, float[]> DIMENSIONS = buildDimensions();

    private static Map<String, float[]> buildDimensions() {
        Map<String, float[]> m = new LinkedHashMap<>();
        put(m, "joker", 0.6f, 1.95f, 1.75f);
        put(m, "joker_thug", 0.6f, 1.95f, 1.75f);
        put(m, "robber", 0.6f, 1.95f, 1.75f);
        put(m, "scarecrow", 0.6f, 2.0f, 1.8f);
        put(m, "mr_freeze", 0.65f, 2.0f, 1.8f);
        put(m, "bane", 0.7f, 2.1f, 1.85f);
        put(m, "alfred_entity", 0.6f, 1.9f, 1.7f);
        put(m, "league_assassin", 0.6f, 2.0f, 1.75f);
        put(m, "ras_al_ghul", 0.6f, 2.0f, 1.75f);
        put(m, "fear_zombie", 0.6f, 2.0f, 1.75f);
        put(m, "fear_clone", 0.6f, 2.0f, 1.75f);
        put(m, "fear_creeper", 0.6f, 1.7f, 1.5f);
        put(m, "killer_croc", 0.9f, 2.0f, 1.7f);
        put(m, "ace", 0.6f, 1.1f, 0.9f);
        put(m, "bat_cow", 0.75f, 1.5f, 1.3f);
        put(m, "fear_crow", 0.9f, 2.0f, 1.7f);
        put(m, "crry", 0.4f, 1.0f, 0.85f);
        put(m, "the_bat_pod", 1.3f, 1.6f, 0.8f);
        put(m, "robin_cycle", 1.2f, 1.5f, 0.8f);
        put(m, "tankmobile", 3.0f, 2.8f, 1.4f);
        put(m, "the_tumbler", 3.1f, 2.6f, 1.4f);
        put(m, "batmobile", 2.6f, 1.9f, 1.1f);
        put(m, "batmobile_beyond", 3.2f, 2.2f, 1.2f);
        put(m, "batwing", 2.5f, 1.6f, 0.9f);
        put(m, "batwing_mkii", 3.0f, 2.2f, 1.0f);
        put(m, "batwing_supply_drop", 2.0f, 1.5f, 0.8f);
        put(m, "batwing_mkii_supply_drop", 2.0f, 1.5f, 0.8f);
        put(m, "bat_chair", 0.9f, 1.4f, 0.9f);
        return m;
    }

    // Stored as {width, height, eye height}.
    private static void put(Map<String, float[]> m, String path, float w, float h, float eye) {
        m.put(path, new float[]{w, h, eye});
    }

    /**
     * Counts every path in the table, whether or not it is in MORPHABLE_PATHS.
     */
    public static int dimensionMorphCount() {
        return DIMENSIONS.size();
    }

    /**
     * Returns a movement speed override; -1.0 means none. All vehicle paths share 0.35.
     */
    public static double balancedSpeed(String registryPath) {
        return switch (pathOf(registryPath)) {
            case "batmobile", "batmobile_beyond", "tankmobile", "the_tumbler",
                 "the_bat_pod", "robin_cycle", "batwing", "batwing_mkii",
                 "batwing_supply_drop", "batwing_mkii_supply_drop" -> 0.35;
            case "killer_croc" -> 0.3;
            case "fear_clone" -> 0.15;
            default -> -1.0;
        };
    }

    /**
     * Counts the morphable paths with a positive override; with the current tables this is 12 (ten
     * vehicles, killer_croc and fear_clone).
     */
    public static int balancedSpeedCount() {
        int n = 0;
        for (String p : MORPHABLE_PATHS) {
            if (balancedSpeed(p) > 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * True when either table has an entry; a path such as batwing_mkii has a projectile but no
     * clip and still counts.
     */
    public static boolean hasAbility(String registryPath) {
        return abilityClip(registryPath) != null || projectileClass(registryPath) != null;
    }

    /**
     * Prefers the ability clip name over the projectile class. For example, tankmobile gives
     * "Battlemode" and batwing_mkii gives "Homing Missile". Paths with neither get a fixed
     * fallback.
     */
    public static String abilityLabel(String registryPath) {
        String clip = abilityClip(registryPath);
        if (clip != null) {
            return humanizeClip(clip);
        }
        String proj = projectileClass(registryPath);
        if (proj != null) {
            // Keeps only the simple class name after the last dot.
            int dot = proj.lastIndexOf('.');
            return humanizeClip(dot >= 0 ? proj.substring(dot + 1) : proj);
        }
        return "Yetenek";
    }

    /**
     * Turns a clip or class name into title-style words: a trailing "Entity" is dropped,
     * underscores and hyphens become spaces, the next letter is uppercased and camel-case humps
     * are split. For example, "ThrowingStarProjEntity" becomes "Throwing Star Proj". Null or empty
     * input is returned unchanged.
     */
    public static String humanizeClip(String raw) {
        if (raw == null || raw.isEmpty()) {
            return raw;
        }
        // A raw value of exactly "Entity" becomes empty and produces an empty result.
        String s = raw.endsWith("Entity") ? raw.substring(0, raw.length() - "Entity".length()) : raw;
        StringBuilder out = new StringBuilder();
        boolean up = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '_' || c == '-') {
                out.append(' ');
                up = true;
                continue;
            }
            if (up) {
                out.append(Character.toUpperCase(c));
                up = false;
            } else if (Character.isUpperCase(c) && i > 0 && !Character.isUpperCase(s.charAt(i - 1))) {
                out.append(' ').append(c);
            } else {
                out.append(c);
            }
        }
        // Trimming removes the spaces left by leading or trailing separators, as in "_boost_" to
        // "Boost".
        return out.toString().trim();
    }

    /**
     * An immutable list in alphabetical order; contains() on it is a linear scan.
     */
    public static final List<String> MORPHABLE_PATHS = List.of(
            "ace", "alfred_entity", "bane", "bat_chair", "bat_cow",
            "batmobile", "batmobile_beyond", "batwing", "batwing_mkii",
            "batwing_mkii_supply_drop", "batwing_supply_drop", "crry", "fear_clone",
            "fear_creeper", "fear_crow", "fear_zombie", "joker", "joker_thug",
            "killer_croc", "league_assassin", "mr_freeze", "ras_al_ghul", "robber",
            "robin_cycle", "scarecrow", "tankmobile", "the_bat_pod", "the_tumbler");

    public static int morphableCount() {
        return MORPHABLE_PATHS.size();
    }

    /**
     * Normalizes first, so " ACE " counts as morphable.
     */
    public static boolean isMorphable(String registryPath) {
        return MORPHABLE_PATHS.contains(pathOf(registryPath));
    }

    /**
     * A fixed number equal to the 10 distinct paths across attackClip and abilityClip; it is not
     * computed from the switches.
     */
    public static int clipMobCount() {
        return 10;
    }

    /**
     * A fixed number equal to the 6 paths with a projectile class in projectileClass.
     */
    public static int projectileMobCount() {
        return 6;
    }
}
