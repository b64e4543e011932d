package morph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Pure policy for Cobblemon morphs: the type chart, ability immunities and passives, the
 * species skill (shift+I), move scoring and the stat-to-gameplay scales. Works only on
 * strings, sets and numbers; {@link CobblemonSupport} feeds it the species data.
 */
public final class CobblemonAbilityPolicy {

    private CobblemonAbilityPolicy() {}

    /** Species special skill (shift+I): base damage and cooldown in seconds. */
    public enum Skill {
        HYPER_RUSH(8.0F, 10), MEGA_HEAL(0.0F, 30), TITAN_GUARD(0.0F, 25), IRON_GUARD(0.0F, 15),
        SHADOW_STEP(0.0F, 10), SHADOW_SLIP(0.0F, 8), PSY_BLAST(14.0F, 20), PSY_BEAM(8.0F, 10),
        THUNDER_GOD(16.0F, 25), THUNDER_CHAIN(8.0F, 10), EARTH_TITAN(16.0F, 25), EARTH_SHOCK(8.0F, 10),
        DRAGON_TEMPEST(18.0F, 25), DRAGON_FURY(10.0F, 12), GLACIER_SPIKE(14.0F, 20), FROST_BLAST(8.0F, 10),
        SOLAR_FLARE(16.0F, 25), INFERNO_WING(14.0F, 20), FLAME_SURGE(8.0F, 10), HYDRO_CANNON(14.0F, 20),
        TIDAL_BURST(8.0F, 10), ADAPT_BEAM(12.0F, 15), FAIRY_PULSE(8.0F, 10), NIGHT_TERROR(9.0F, 10),
        BUG_SWARM(6.0F, 8), GALE_BURST(7.0F, 8), VENOM_CLOUD(6.0F, 10), LEAF_DRAIN(7.0F, 10),
        ROCK_SLAM(9.0F, 10), AURA_WAVE(9.0F, 10);

        private final float damage;
        private final int cooldownSeconds;

        Skill(float damage, int cooldownSeconds) {
            this.damage = damage;
            this.cooldownSeconds = cooldownSeconds;
        }
    }

    /** Passive effect of a Pokémon ability. */
    public enum Passive {
        NONE, HALF_DAMAGE_AT_FULL, SURVIVE_LETHAL_AT_FULL, LOW_HP_POWER, REGEN_WHEN_LOW,
        SPEED_BOOST, HALF_FIRE_ICE, ONLY_SUPER_EFFECTIVE
    }

    /** Cobblemon pose names tried, in order, for a standing preview. */
    public static final List<String> STAND_POSE_CANDIDATES = List.of(
            "standing", "stand", "battle_standing", "hover", "float", "portrait");

    /** Fixed precedence used to pick the primary type out of an unordered type set. */
    private static final List<String> TYPE_PRECEDENCE = List.of(
            "fire", "water", "electric", "grass", "ice", "ghost", "dragon", "bug", "rock", "fighting",
            "normal", "psychic", "dark", "steel", "ground", "poison", "fairy", "flying");

    private static final Map<String, Map<String, Double>> CHART = buildChart();

    private static Map<String, Map<String, Double>> buildChart() {
        Map<String, Map<String, Double>> c = new HashMap<>();
        row(c, "normal", "rock", .5, "ghost", 0, "steel", .5);
        row(c, "fire", "fire", .5, "water", .5, "grass", 2, "ice", 2, "bug", 2, "rock", .5, "dragon", .5, "steel", 2);
        row(c, "water", "fire", 2, "water", .5, "grass", .5, "ground", 2, "rock", 2, "dragon", .5);
        row(c, "electric", "water", 2, "electric", .5, "grass", .5, "ground", 0, "flying", 2, "dragon", .5);
        row(c, "grass", "fire", .5, "water", 2, "grass", .5, "poison", .5, "ground", 2, "flying", .5, "bug", .5,
                "rock", 2, "dragon", .5, "steel", .5);
        row(c, "ice", "fire", .5, "water", .5, "grass", 2, "ice", .5, "ground", 2, "flying", 2, "dragon", 2, "steel", .5);
        row(c, "fighting", "normal", 2, "ice", 2, "poison", .5, "flying", .5, "psychic", .5, "bug", .5, "rock", 2,
                "ghost", 0, "dark", 2, "steel", 2, "fairy", .5);
        row(c, "poison", "grass", 2, "poison", .5, "ground", .5, "rock", .5, "ghost", .5, "steel", 0, "fairy", 2);
        row(c, "ground", "fire", 2, "electric", 2, "grass", .5, "poison", 2, "flying", 0, "bug", .5, "rock", 2, "steel", 2);
        row(c, "flying", "electric", .5, "grass", 2, "fighting", 2, "bug", 2, "rock", .5, "steel", .5);
        row(c, "psychic", "fighting", 2, "poison", 2, "psychic", .5, "dark", 0, "steel", .5);
        row(c, "bug", "fire", .5, "grass", 2, "fighting", .5, "poison", .5, "flying", .5, "psychic", 2, "ghost", .5,
                "dark", 2, "steel", .5, "fairy", .5);
        row(c, "rock", "fire", 2, "ice", 2, "fighting", .5, "ground", .5, "flying", 2, "bug", 2, "steel", .5);
        row(c, "ghost", "normal", 0, "psychic", 2, "ghost", 2, "dark", .5);
        row(c, "dragon", "dragon", 2, "steel", .5, "fairy", 0);
        row(c, "dark", "fighting", .5, "psychic", 2, "ghost", 2, "dark", .5, "fairy", .5);
        row(c, "steel", "fire", .5, "water", .5, "electric", .5, "ice", 2, "rock", 2, "steel", .5, "fairy", 2);
        row(c, "fairy", "fire", .5, "fighting", 2, "poison", .5, "dragon", 2, "dark", 2, "steel", .5);
        return c;
    }

    private static void row(Map<String, Map<String, Double>> chart, String attack, Object... pairs) {
        Map<String, Double> r = new HashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) r.put((String) pairs[i], ((Number) pairs[i + 1]).doubleValue());
        chart.put(attack, r);
    }

    /** Elements an ability makes its holder immune to. */
    private static final Map<String, String> ABILITY_IMMUNITY = Map.ofEntries(
            Map.entry("levitate", "ground"), Map.entry("eartheater", "ground"),
            Map.entry("waterabsorb", "water"), Map.entry("dryskin", "water"), Map.entry("stormdrain", "water"),
            Map.entry("voltabsorb", "electric"), Map.entry("lightningrod", "electric"),
            Map.entry("motordrive", "electric"), Map.entry("sapsipper", "grass"),
            Map.entry("flashfire", "fire"), Map.entry("wellbakedbody", "fire"), Map.entry("damp", "explosion"));

    private static final Map<String, Passive> ABILITY_PASSIVE = Map.ofEntries(
            Map.entry("multiscale", Passive.HALF_DAMAGE_AT_FULL), Map.entry("shadowshield", Passive.HALF_DAMAGE_AT_FULL),
            Map.entry("sturdy", Passive.SURVIVE_LETHAL_AT_FULL),
            Map.entry("blaze", Passive.LOW_HP_POWER), Map.entry("torrent", Passive.LOW_HP_POWER),
            Map.entry("overgrow", Passive.LOW_HP_POWER), Map.entry("swarm", Passive.LOW_HP_POWER),
            Map.entry("regenerator", Passive.REGEN_WHEN_LOW), Map.entry("raindish", Passive.REGEN_WHEN_LOW),
            Map.entry("icebody", Passive.REGEN_WHEN_LOW), Map.entry("poisonheal", Passive.REGEN_WHEN_LOW),
            Map.entry("speedboost", Passive.SPEED_BOOST), Map.entry("quickfeet", Passive.SPEED_BOOST),
            Map.entry("thickfat", Passive.HALF_FIRE_ICE), Map.entry("wonderguard", Passive.ONLY_SUPER_EFFECTIVE));

    /** Species with their own signature skill; the rest get their primary type's skill. */
    private static final Map<String, Skill> SPECIES_SKILL = Map.ofEntries(
            Map.entry("chansey", Skill.MEGA_HEAL), Map.entry("blissey", Skill.MEGA_HEAL), Map.entry("audino", Skill.MEGA_HEAL),
            Map.entry("steelix", Skill.TITAN_GUARD), Map.entry("aggron", Skill.TITAN_GUARD),
            Map.entry("metagross", Skill.TITAN_GUARD), Map.entry("registeel", Skill.TITAN_GUARD),
            Map.entry("regigigas", Skill.TITAN_GUARD),
            Map.entry("gengar", Skill.SHADOW_STEP), Map.entry("giratina", Skill.SHADOW_STEP),
            Map.entry("marshadow", Skill.SHADOW_STEP),
            Map.entry("mewtwo", Skill.PSY_BLAST), Map.entry("mew", Skill.PSY_BLAST), Map.entry("alakazam", Skill.PSY_BLAST),
            Map.entry("lugia", Skill.PSY_BLAST),
            Map.entry("zapdos", Skill.THUNDER_GOD), Map.entry("raikou", Skill.THUNDER_GOD),
            Map.entry("zekrom", Skill.THUNDER_GOD), Map.entry("thundurus", Skill.THUNDER_GOD),
            Map.entry("groudon", Skill.EARTH_TITAN), Map.entry("landorus", Skill.EARTH_TITAN),
            Map.entry("rayquaza", Skill.DRAGON_TEMPEST), Map.entry("dragonite", Skill.DRAGON_TEMPEST),
            Map.entry("salamence", Skill.DRAGON_TEMPEST), Map.entry("garchomp", Skill.DRAGON_TEMPEST),
            Map.entry("articuno", Skill.GLACIER_SPIKE), Map.entry("kyurem", Skill.GLACIER_SPIKE),
            Map.entry("regice", Skill.GLACIER_SPIKE),
            Map.entry("hooh", Skill.SOLAR_FLARE), Map.entry("solgaleo", Skill.SOLAR_FLARE),
            Map.entry("moltres", Skill.INFERNO_WING), Map.entry("charizard", Skill.INFERNO_WING),
            Map.entry("talonflame", Skill.INFERNO_WING),
            Map.entry("kyogre", Skill.HYDRO_CANNON), Map.entry("blastoise", Skill.HYDRO_CANNON),
            Map.entry("eevee", Skill.ADAPT_BEAM), Map.entry("porygonz", Skill.ADAPT_BEAM), Map.entry("arceus", Skill.ADAPT_BEAM));

    /** Skill of each primary type. */
    private static final Map<String, Skill> TYPE_SKILL = Map.ofEntries(
            Map.entry("normal", Skill.HYPER_RUSH), Map.entry("fire", Skill.FLAME_SURGE),
            Map.entry("water", Skill.TIDAL_BURST), Map.entry("electric", Skill.THUNDER_CHAIN),
            Map.entry("grass", Skill.LEAF_DRAIN), Map.entry("ice", Skill.FROST_BLAST),
            Map.entry("fighting", Skill.AURA_WAVE), Map.entry("poison", Skill.VENOM_CLOUD),
            Map.entry("ground", Skill.EARTH_SHOCK), Map.entry("flying", Skill.GALE_BURST),
            Map.entry("psychic", Skill.PSY_BEAM), Map.entry("bug", Skill.BUG_SWARM),
            Map.entry("rock", Skill.ROCK_SLAM), Map.entry("ghost", Skill.SHADOW_SLIP),
            Map.entry("dragon", Skill.DRAGON_FURY), Map.entry("dark", Skill.NIGHT_TERROR),
            Map.entry("steel", Skill.IRON_GUARD), Map.entry("fairy", Skill.FAIRY_PULSE));

    /** Species that slither or float: their walk cycle runs at half pace. */
    private static final Set<String> LEGLESS_SPECIES = Set.of(
            "ekans", "arbok", "onix", "steelix", "dratini", "dragonair", "gyarados", "seviper", "rayquaza",
            "gastly", "haunter", "koffing", "weezing", "magnemite", "magneton", "magnezone", "bronzor", "bronzong");

    private static String norm(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    /** Ability names as Cobblemon ids: lower case, letters and digits only. */
    private static String normAbility(String ability) {
        return norm(ability).replaceAll("[^a-z0-9]", "");
    }

    private static String speciesPath(String speciesId) {
        String s = norm(speciesId);
        return s.substring(s.indexOf(':') + 1);
    }

    /** Lower-case, trimmed type name. */
    public static String normalizeType(String type) {
        return norm(type);
    }

    /** Product of the chart multipliers of the attack against each defending type. */
    public static double typeEffectiveness(String attackType, Set<String> defTypes) {
        Map<String, Double> r = CHART.get(norm(attackType));
        if (r == null || defTypes == null) return 1.0;
        double mult = 1.0;
        for (String def : defTypes) mult *= r.getOrDefault(norm(def), 1.0);
        return mult;
    }

    /** Immune to the element through a type (0x on the chart) or through the ability. */
    public static boolean isImmune(Set<String> types, String ability, String element) {
        String el = norm(element);
        if (el.isEmpty()) return false;
        if (el.equals(ABILITY_IMMUNITY.get(normAbility(ability)))) return true;
        return types != null && !types.isEmpty() && typeEffectiveness(el, types) == 0.0;
    }

    public static Passive passiveFor(String ability) {
        return ABILITY_PASSIVE.getOrDefault(normAbility(ability), Passive.NONE);
    }

    public static Skill skillFor(String path, Set<String> types) {
        Skill own = SPECIES_SKILL.get(normAbility(speciesPath(path)));
        if (own != null) return own;
        return TYPE_SKILL.getOrDefault(orderedTypes(types).get(0), Skill.HYPER_RUSH);
    }

    /** The types, primary first by a fixed precedence; {@code ["normal"]} when there are none. */
    public static List<String> orderedTypes(Set<String> types) {
        List<String> out = new ArrayList<>();
        if (types != null) {
            for (String t : TYPE_PRECEDENCE) if (containsType(types, t)) out.add(t);
            for (String t : types) {
                String n = norm(t);
                if (!n.isEmpty() && !out.contains(n)) out.add(n);
            }
        }
        if (out.isEmpty()) out.add("normal");
        return out;
    }

    private static boolean containsType(Set<String> types, String type) {
        for (String t : types) if (type.equals(norm(t))) return true;
        return false;
    }

    /** {@link MorphAbility} names the species' types grant. */
    public static Iterable<String> morphPassivesForTypes(Set<String> types) {
        Set<String> out = new LinkedHashSet<>();
        if (types == null) return out;
        if (containsType(types, "flying")) { out.add("FLY"); out.add("SLOW_FALL"); }
        if (containsType(types, "water")) { out.add("SWIM"); out.add("WATER_BREATHING"); }
        if (containsType(types, "fire")) out.add("FIRE_IMMUNE");
        if (containsType(types, "bug")) out.add("CLIMB");
        if (containsType(types, "ghost") || containsType(types, "dark")) out.add("NIGHT_VISION");
        if (containsType(types, "ground")) out.add("STEP_UP");
        return out;
    }

    /** Cobblemon's lang key of a move ("Hyper Beam" -> "cobblemon.move.hyperbeam"); "" for none. */
    public static String moveLabelKey(String moveName) {
        String id = normAbility(moveName);
        return id.isEmpty() ? "" : "cobblemon.move." + id;
    }

    /**
     * Score of a learnable move as the species' signature move: its power, with a same-type
     * bonus and a small priority bonus. Status moves score 0 and are never picked.
     */
    public static double signatureMoveScore(double power, String type, Set<String> types, int priority) {
        if (power <= 0) return 0;
        double score = power;
        if (types != null && containsType(types, norm(type))) score *= 1.5;
        if (priority > 0) score *= 1.1;
        else if (priority < 0) score *= 0.9;
        return score;
    }

    public static float damage(Skill skill) {
        return skill == null ? 0.0F : skill.damage;
    }

    public static int cooldownSeconds(Skill skill) {
        return skill == null ? 10 : skill.cooldownSeconds;
    }

    /** Damage of the skill from the species' best move of its type; 0 when there is no such move. */
    public static float specialDamage(int movePower, int spAtkBaseStat) {
        if (movePower <= 0) return 0.0F;
        return movePower / 10.0F * specialAttackFactor(spAtkBaseStat);
    }

    /** Base damage of a move of the given power, before level, stat and type factors. */
    public static float attackDamageBase(int power) {
        return 2.0F + Math.max(0, power) / 15.0F;
    }

    /** Damage factor of the Special Attack base stat: 0.6 .. 1.8, 1 when unknown. */
    public static float specialAttackFactor(int stat) {
        if (stat <= 0) return 1.0F;
        return Math.max(0.6F, Math.min(1.8F, 0.6F + stat / 150.0F));
    }

    /** Walk speed factor of the Speed base stat: base 70 is 1.0, clamped to 0.6 .. 1.6. */
    public static double speedMultiplier(int stat) {
        return Math.max(0.6, Math.min(1.6, 0.6 + stat / 175.0));
    }

    /** Player flight speed from the Speed base stat: base 70 is the vanilla 0.05. */
    public static float flightSpeed(int stat) {
        return Math.max(0.03F, Math.min(0.1F, 0.03F + stat / 3500.0F));
    }

    /** Pace of the walk animation cycle: halved for species without legs. */
    public static double walkSwingScale(String speciesId) {
        return LEGLESS_SPECIES.contains(speciesPath(speciesId)) ? 0.5 : 1.0;
    }
}
