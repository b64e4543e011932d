/*
 * Maps a namespace string and a species path to fixed gameplay data for two families of dragons:
 * attack ids, animation clip names, breath and secondary ability categories, cooldowns, tick
 * counts, aim offsets, variant skins and display labels. kindOf picks the family from the
 * namespace, and speciesOf trims and lowercases every species argument before any switch, so raw
 * registry paths can be passed in. berkFire and berkSecondary classify a Berk species, and most
 * other Berk predicates, cooldown methods and labels build on those two results. The only table is
 * the variant map, built once at class initialization; all other members are constants or static
 * computations with no shared mutable state.
 */
package morph;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class DragonMorphPolicy {

    /**
     * The constructor is private and every member is static, so the class is not instantiated.
     */
    private DragonMorphPolicy() {
    }

    /**
     * kindOf matches these namespace strings after lowercasing, but chargeSpeciesOf compares
     * BERK_NS with the namespace exactly, case included.
     */
    public static final String BOOK_NS = "bookofdragons";
    public static final String BERK_NS = "dragonsofberk";

    public static final String BOOK_ATTACK_CONTROLLER = "attack";
    /**
     * bookBreathStyle returns these three style codes, and bookBreathChain uses them as case
     * labels, so they must stay distinct compile-time constants.
     */
    public static final int BOOK_STREAM = 0;
    public static final int BOOK_CHARGE = 1;
    public static final int BOOK_PROJECTILE = 2;

    public static final int BOOK_BREATH_TICKS = 60;

    /**
     * The cooldowns here are in seconds, since they feed breathCooldownSeconds and
     * secondaryCooldownSeconds; the constants ending in TICKS count ticks.
     */
    public static final int BOOK_BREATH_COOLDOWN = 4;
    public static final int BOOK_SECONDARY_COOLDOWN = 12;
    public static final int BERK_BREATH_TICKS = 50;
    public static final int BERK_BREATH_COOLDOWN = 4;
    public static final int BERK_SECONDARY_COOLDOWN = 10;

    /**
     * abilityCooldownKey appends these suffixes, giving keys such as "gronckle:breath" and
     * "gronckle:secondary".
     */
    public static final String ABILITY_KEY_BREATH = ":breath";
    public static final String ABILITY_KEY_SECONDARY = ":secondary";

    public static final int BERK_ATTACK_ANIM_TICKS = 12;
    public static final int BERK_ATTACK_TYPE_BITE = 0;
    public static final int BERK_FIRE_ATTEMPTS = 9;
    public static final int BERK_SECONDARY_TICKS = 24;

    /**
     * breathOriginOffset returns literals equal to these two values instead of reading these
     * constants.
     */
    public static final double BREATH_ORIGIN_MUZZLE = 1.2D;
    public static final double BREATH_ORIGIN_GAS = 2.4D;

    public static final String BOOK_FLAP_METHOD = "flapPowered";

    public static final String BOOK_UNSUPPORTED_UPSIDE_DOWN = "upsideDownOrientation";

    /**
     * bookWoundedPose tests these fractions with <= and checks the incapacitated threshold first.
     * The lower value must stay below the cautious one, or the cautious pose can never be
     * returned.
     */
    public static final double BOOK_INCAPACITATED_HEALTH = 0.18D;
    public static final double BOOK_CAUTIOUS_HEALTH = 0.35D;

    public static final String BOOK_EAT_METHOD = "eat";

    /**
     * bookMoodDue uses these: the idle count must reach 200, and moods then repeat no sooner than
     * 300 ticks apart.
     */
    public static final int BOOK_MOOD_IDLE_TICKS = 200;
    public static final int BOOK_MOOD_INTERVAL_TICKS = 300;

    public static final String BOOK_MOOD_METHOD = "playRandomMoodFlavor";

    public static final String BOOK_EMERGE_METHOD = "emerge";

    public static final String BOOK_BURROW_METHOD = "burrow";

    public static final double BERK_AURA_RADIUS = 4.0D;
    public static final int BERK_AURA_INTERVAL_TICKS = 10;
    public static final int BERK_AURA_FIRE_TICKS = 200;

    public static final int BERK_CLOAK_TICKS = 640;

    public static final int BERK_CLOAK_FOREVER_TICKS = -1;

    public static final int BERK_STUN_FOREVER_TICKS = -1;

    public static final int BERK_AURA_SHOCK_TICKS = 200;

    public static final int BERK_ATTACK_TYPE_STING = 1;

    public static final double BERK_LEAP_HORIZONTAL = 1.2D;
    public static final double BERK_LEAP_VERTICAL = 0.5D;
    public static final double BERK_LEAP_VERTICAL_STINGER = 0.95D;

    public static final int BERK_CHARGE_HOLD_TICKS = 60;
    public static final float BERK_CHARGE_MIN_RATIO = 0.25F;
    public static final int BERK_SHOT_RECHARGE_SECONDS = 15;

    public static final int BERK_AURA_TICKS = 1200;
    public static final int BERK_AURA_USER_TICKS = 800;
    public static final int BERK_AURA_COOLDOWN_SECONDS = 60;
    /**
     * 20 * 3 evaluates to 60. berkSustainedTicks returns it for the THUNDERSTORM secondary.
     */
    public static final int BERK_THUNDERSTORM_TICKS = 20 * 3;

    public static final int BERK_SIT_HOLD_TICKS = 60;

    public static final String GRONCKLE_IRON_INGREDIENT = "minecraft:andesite";
    public static final String GRONCKLE_RAW_IRON_ITEM = "dragonsofberk:raw_gronckle_iron";
    /**
     * 20 * 3 evaluates to 60 ticks.
     */
    public static final int GRONCKLE_DIGEST_TICKS = 20 * 3;

    public static final float BERK_NADDER_SPIKE_SPEED = 5.0F;
    public static final float BERK_NADDER_SPIKE_INACCURACY = 1.0F;
    public static final float BERK_NADDER_SPIKE_USER_SPEED = 3.0F;

    public static final int BERK_NADDER_SPIKE_VOLLEY = 3;
    public static final int BERK_NADDER_SPIKE_WINDUP_TICKS = 4;

    /**
     * berkSpikeAimY uses this as the rise added per unit of horizontal aim length.
     */
    public static final double BERK_NADDER_SPIKE_UPWARD_BIAS = 0.20D;
    /**
     * berkSpikeOriginOffset adds this and the epsilon to the player half width.
     */
    public static final double BERK_SPIKE_ARROW_HALF_WIDTH = 0.25D;
    public static final double BERK_SPIKE_ORIGIN_EPSILON = 0.05D;

    /**
     * breathTicks, breathCooldownSeconds and secondaryCooldownSeconds treat NONE like BOOK.
     * hasBreathAbility, hasSecondaryAbility and selfGasSpecies return false for it.
     */
    public enum Kind { NONE, BOOK, BERK }

    /**
     * Lowercasing uses Locale.ROOT, so the result does not depend on the default locale. The
     * namespace is not trimmed, so one with surrounding spaces yields NONE.
     */
    public static Kind kindOf(String namespace) {
        if (namespace == null) {
            return Kind.NONE;
        }
        String ns = namespace.toLowerCase(Locale.ROOT);
        if (BOOK_NS.equals(ns)) {
            return Kind.BOOK;
        }
        if (BERK_NS.equals(ns)) {
            return Kind.BERK;
        }
        return Kind.NONE;
    }

    /**
     * Every species lookup below passes through here, so " Night_Fury " matches case "night_fury".
     * A null path falls to each switch's default case.
     */
    public static String speciesOf(String registryPath) {
        if (registryPath == null) {
            return "";
        }
        return registryPath.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Holding shift selects the secondary ability; no other input is considered.
     */
    public static boolean isSecondaryKey(boolean shift) {
        return shift;
    }

    /**
     * Book species are spelled differently from Berk ones, for example "deadlynadder" against
     * "deadly_nadder". Only "gronckle" and "skrill" appear in both sets. A null result means the
     * species is not a book dragon (see isBookDragon).
     */
    public static String bookAttackId(String species) {
        switch (speciesOf(species)) {
            case "deadlynadder": return "bookofdragons:precise_beam";
            case "gronckle": return "bookofdragons:magmaball";
            case "hiddeous_zippleback": return "bookofdragons:gas_breath";
            case "monstrousnightmare": return "bookofdragons:standard_flame";
            case "nightfury": return "bookofdragons:fury_bolt";
            case "skrill": return "bookofdragons:lightning_beam";
            case "whispering_death": return "bookofdragons:whispering_fire";
            default: return null;
        }
    }

    /**
     * Returns a fully qualified class name string, or null. Gronckle is absent here, so it has an
     * attack but no secondary, and hasSecondaryAbility reports false for it.
     */
    public static String bookSecondaryAbilityClass(String species) {
        switch (speciesOf(species)) {
            case "deadlynadder": return "net.magister.bookofdragons.entity.ability.SpikeBarrageAbility";
            case "hiddeous_zippleback": return "net.magister.bookofdragons.entity.ability.GasIgniteAbility";
            case "monstrousnightmare": return "net.magister.bookofdragons.entity.ability.SelfImmolationAbility";
            case "nightfury": return "net.magister.bookofdragons.entity.ability.LightningStrikeAbility";
            case "skrill": return "net.magister.bookofdragons.entity.ability.LightningShieldAbility";
            case "whispering_death": return "net.magister.bookofdragons.entity.ability.DiggingAbility";
            default: return null;
        }
    }

    /**
     * Unknown species, including non-book names, fall to BOOK_STREAM, so bookShotsPerUse returns 3
     * for them as well.
     */
    public static int bookBreathStyle(String species) {
        switch (speciesOf(species)) {
            case "deadlynadder":
                return BOOK_CHARGE;
            case "gronckle":
            case "nightfury":
                return BOOK_PROJECTILE;
            default:
                return BOOK_STREAM;
        }
    }

    /**
     * Builds a new array on every call. For example, deadlynadder yields charge1, charge2,
     * projFire. Both the charge and projectile chains end in "projFire"; the stream chain ends in
     * "breathLoop".
     */
    public static String[] bookBreathChain(String species) {
        switch (bookBreathStyle(species)) {
            case BOOK_CHARGE:
                return new String[] {"charge1", "charge2", "projFire"};
            case BOOK_PROJECTILE:
                return new String[] {"breathWindup", "projFire"};
            default:
                return new String[] {"breathWindup", "breathLoop"};
        }
    }

    /**
     * True only for the seven species that have an attack id; bookSpeciesCount hardcodes that
     * count.
     */
    public static boolean isBookDragon(String species) {
        return bookAttackId(species) != null;
    }

    /**
     * Stream styles fire 3 shots with a spread of 0.07; charge and projectile styles fire one shot
     * with no spread.
     */
    public static int bookShotsPerUse(String species) {
        return bookBreathStyle(species) == BOOK_STREAM ? 3 : 1;
    }

    public static double bookSpread(String species) {
        return bookBreathStyle(species) == BOOK_STREAM ? 0.07D : 0.0D;
    }

    /**
     * Clip names are returned verbatim with mixed case. light_fury and night_light share clips, as
     * do both speed stinger forms; null means the species has no bite clip.
     */
    public static String berkAttackClip(String species) {
        switch (speciesOf(species)) {
            case "deadly_nadder": return "nadder.bite";
            case "gronckle": return "Gronckle.Bite";
            case "light_fury": case "night_light": return "lightfury.bite";
            case "monstrous_nightmare": return "nightmare.bite";
            case "night_fury": return "nightfury.bite";
            case "skrill": return "Skrill.Bite";
            case "speed_stinger": case "speed_stinger_leader": return "SpeedStingerBite";
            case "stinger": return "stinger.bite";
            case "stormcutter": return "stormcutter.bite";
            case "terrible_terror": return "HeadBite";
            case "triple_stryke": return "triple_stryke.bite";
            case "zippleback": return "zippleback.bite_left";
            default: return null;
        }
    }

    /**
     * The stinger maps to a ram clip and the speed stingers to a sting clip, matching their RAM
     * and STING types in berkFire.
     */
    public static String berkBreathClip(String species) {
        switch (speciesOf(species)) {
            case "deadly_nadder": return "nadder.breath";
            case "gronckle": return "Gronckle.Breath";
            case "light_fury": case "night_light": return "lightfury.breath";
            case "monstrous_nightmare": return "nightmare.breath";
            case "night_fury": return "nightfury.breath";
            case "skrill": return "Skrill.Breath";
            case "speed_stinger": case "speed_stinger_leader": return "SpeedStingerSting";
            case "stinger": return "stinger.ram";
            case "stormcutter": return "stormcutter.breath";
            case "terrible_terror": return "HeadBreath";
            case "triple_stryke": return "triple_stryke.breath";
            case "zippleback": return "zippleback.breath";
            default: return null;
        }
    }

    /**
     * Stormcutter returns null explicitly, like the default, and gronckle is unlisted.
     * monstrous_nightmare reuses its breath clip here. abilityLabel reads this only for
     * FIRE_SECONDARY species.
     */
    public static String berkSecondaryClip(String species) {
        switch (speciesOf(species)) {
            case "deadly_nadder": return "nadder.dart";
            case "gronckle": return "Gronckle.Ram";
            case "light_fury": case "night_light": return "lightfury.roar";
            case "night_fury": return "nightfury.roar";
            case "skrill": return "skrill.roar";
            case "speed_stinger": case "speed_stinger_leader": return "animation.SpeedStinger.HeadGrowl";
            case "stinger": return "stinger.jump";
            case "stormcutter": return null;
            case "terrible_terror": return "HeadGrowl";
            case "triple_stryke": return "triple_stryke.sting";
            case "zippleback": return "zippleback.breath_ignite";
            case "monstrous_nightmare": return "nightmare.breath";
            default: return null;
        }
    }

    /**
     * NONE is the result for unknown species. hasBreathAbility and hasSecondaryAbility also use it
     * to reject a Berk species.
     */
    public enum BerkFire { BREATH, PROJECTILE, STING, RAM, NONE }

    /**
     * Each of the 14 species accepted by isBerkDragon maps to a value other than NONE here, so for
     * those names hasBreathAbility agrees with isBerkDragon.
     */
    public static BerkFire berkFire(String species) {
        switch (speciesOf(species)) {
            case "deadly_nadder":
            case "stormcutter":
            case "monstrous_nightmare":
            case "terrible_terror":
            case "skrill":
            case "zippleback":
                return BerkFire.BREATH;
            case "gronckle":
            case "night_fury":
            case "light_fury":
            case "night_light":
            case "triple_stryke":
                return BerkFire.PROJECTILE;
            case "speed_stinger":
            case "speed_stinger_leader":
                return BerkFire.STING;
            case "stinger":
                return BerkFire.RAM;
            default:
                return BerkFire.NONE;
        }
    }

    /**
     * For Berk, the first case group and the default both give 1.2, so only the second group
     * yields 2.4. For Book, only hiddeous_zippleback yields 2.4. Example: namespace
     * "DragonsOfBerk" with species "Skrill" gives 2.4.
     */
    public static double breathOriginOffset(String namespace, String species, boolean secondary) {
        Kind kind = kindOf(namespace);
        String sp = speciesOf(species);
        if (kind == Kind.BERK) {
            switch (sp) {
                case "gronckle": case "night_fury": case "light_fury": case "night_light": case "stinger":
                    return 1.2D;
                case "terrible_terror": case "zippleback": case "skrill": case "monstrous_nightmare": case "stormcutter": case "deadly_nadder":
                    return 2.4D;
                default:
                    return 1.2D;
            }
        }
        if (kind == Kind.BOOK) {
            return "hiddeous_zippleback".equals(sp) ? 2.4D : 1.2D;
        }
        return 1.2D;
    }

    /**
     * berkSpeciesCount hardcodes 14, which is the number of names listed here, so the two must be
     * changed together.
     */
    public static boolean isBerkDragon(String species) {
        switch (speciesOf(species)) {
            case "deadly_nadder": case "gronckle": case "light_fury":
            case "monstrous_nightmare": case "night_fury": case "night_light":
            case "skrill": case "speed_stinger": case "speed_stinger_leader":
            case "stinger": case "stormcutter": case "terrible_terror":
            case "triple_stryke": case "zippleback":
                return true;
            default:
                return false;
        }
    }

    public static int bookSpeciesCount() {
        return 7;
    }

    public static int berkSpeciesCount() {
        return 14;
    }

    /**
     * Any kind other than BERK, including NONE, gets the book value.
     */
    public static int breathTicks(Kind kind) {
        return kind == Kind.BERK ? BERK_BREATH_TICKS : BOOK_BREATH_TICKS;
    }

    public static int breathCooldownSeconds(Kind kind) {
        return kind == Kind.BERK ? BERK_BREATH_COOLDOWN : BOOK_BREATH_COOLDOWN;
    }

    /**
     * Chargeable Berk species, those with BREATH or PROJECTILE fire, get no breath cooldown. For
     * example, gronckle gives 0, while speed_stinger (STING) keeps the BERK_BREATH_COOLDOWN of 4.
     */
    public static int breathCooldownSeconds(Kind kind, String species) {
        if (kind == Kind.BERK && berkChargeable(species)) {
            return 0;
        }
        return breathCooldownSeconds(kind);
    }

    public static int secondaryCooldownSeconds(Kind kind) {
        return kind == Kind.BERK ? BERK_SECONDARY_COOLDOWN : BOOK_SECONDARY_COOLDOWN;
    }

    /**
     * True once idleTicks reaches 40; the comparison is inclusive.
     */
    public static boolean bookTakeoffCharge(int idleTicks) {
        return idleTicks >= 40;
    }

    /**
     * When sneaking and onGround are both true, exactly one of bookProwl and bookSit holds, and
     * moving decides which.
     */
    public static boolean bookProwl(boolean sneaking, boolean onGround, boolean moving) {
        return sneaking && onGround && moving;
    }

    public static boolean bookSit(boolean sneaking, boolean onGround, boolean moving) {
        return sneaking && onGround && !moving;
    }

    /**
     * Detects pulling out of a dive: the previous vertical speed was at or below -0.55 and the
     * current one is above -0.2. For example, -0.6 then -0.1 gives true, while -0.6 then -0.3
     * gives false.
     */
    public static boolean bookDiveBreak(double previousVertical, double vertical) {
        return previousVertical <= -0.55D && vertical > -0.2D;
    }

    /**
     * Applies only in the air. True when horizontal speed drops from at least 0.25 to at most 0.08
     * between samples, for example 0.3 to 0.05.
     */
    public static boolean bookBrake(boolean onGround, double previousHorizontal, double horizontal) {
        if (onGround) return false;
        return previousHorizontal >= 0.25D && horizontal <= 0.08D;
    }

    /**
     * A negative lastMoodTick means no mood has played yet, so one is due as soon as idleTicks
     * reaches 200. With lastMoodTick 100, now 350 gives a gap of 250 and false, while now 400
     * gives 300 and true.
     */
    public static boolean bookMoodDue(int idleTicks, int lastMoodTick, int now) {
        if (idleTicks < BOOK_MOOD_IDLE_TICKS) return false;
        return lastMoodTick < 0 || now - lastMoodTick >= BOOK_MOOD_INTERVAL_TICKS;
    }

    public static boolean bookBurrowsWhileSecondary(String species) {
        return "whispering_death".equals(speciesOf(species));
    }

    /**
     * A Book species counts if it has an attack id, and a Berk species if berkFire is not NONE.
     * Any other namespace gives false.
     */
    public static boolean hasBreathAbility(String namespace, String species) {
        Kind kind = kindOf(namespace);
        if (kind == Kind.BOOK) return isBookDragon(species);
        if (kind == Kind.BERK) return berkFire(species) != BerkFire.NONE;
        return false;
    }

    /**
     * A Berk species needs both a fire type and a secondary type, so gronckle and stormcutter,
     * whose secondary is NONE, report false.
     */
    public static boolean hasSecondaryAbility(String namespace, String species) {
        Kind kind = kindOf(namespace);
        String sp = speciesOf(species);
        if (kind == Kind.BOOK) return bookSecondaryAbilityClass(sp) != null;
        if (kind == Kind.BERK) {
            if (berkFire(sp) == BerkFire.NONE) return false;
            return berkSecondary(sp) != BerkSecondary.NONE;
        }
        return false;
    }

    public enum BerkSecondary {
        FIRE_SECONDARY,
        PRIMARY_IGNITE,
        TAIL_SPIKES,
        AURA_IMMOLATE,
        CLOAK,
        THUNDERSTORM,
        BODY_RAM,
        NONE
    }

    /**
     * The explicit gronckle and stormcutter cases return NONE, the same as the default. Two
     * species share each of AURA_IMMOLATE, CLOAK, BODY_RAM and FIRE_SECONDARY.
     */
    public static BerkSecondary berkSecondary(String species) {
        switch (speciesOf(species)) {
            case "deadly_nadder": return BerkSecondary.TAIL_SPIKES;
            case "zippleback": return BerkSecondary.PRIMARY_IGNITE;
            case "monstrous_nightmare":
            case "skrill": return BerkSecondary.AURA_IMMOLATE;
            case "light_fury":
            case "night_light": return BerkSecondary.CLOAK;
            case "gronckle": return BerkSecondary.NONE;
            case "speed_stinger":
            case "speed_stinger_leader": return BerkSecondary.BODY_RAM;
            case "night_fury": return BerkSecondary.THUNDERSTORM;
            case "terrible_terror":
            case "triple_stryke": return BerkSecondary.FIRE_SECONDARY;
            case "stormcutter": return BerkSecondary.NONE;
            default: return BerkSecondary.NONE;
        }
    }

    /**
     * True only for light_fury and night_light.
     */
    public static boolean berkCloaks(String species) {
        return berkSecondary(species) == BerkSecondary.CLOAK;
    }

    /**
     * Cloaking species have no secondary cooldown. Every other case uses the kind-only overload,
     * which gives 10 for BERK and 12 otherwise.
     */
    public static int secondaryCooldownSeconds(Kind kind, String species) {
        if (kind == Kind.BERK && berkCloaks(species)) {
            return 0;
        }
        return secondaryCooldownSeconds(kind);
    }

    /**
     * Includes stinger, whose fire type is RAM, while berkStingAppliesEffect covers only the STING
     * species. berkFreezesMotion reuses this list.
     */
    public static boolean berkParalyzesOnSting(String species) {
        switch (speciesOf(species)) {
            case "stinger":
            case "speed_stinger":
            case "speed_stinger_leader":
                return true;
            default:
                return false;
        }
    }

    public static boolean berkSelfGlowAbility(String species) {
        return berkSecondary(species) == BerkSecondary.AURA_IMMOLATE;
    }

    /**
     * Covers AURA_IMMOLATE (monstrous_nightmare, skrill) and THUNDERSTORM (night_fury).
     */
    public static boolean berkSustainsAbility(String species) {
        BerkSecondary path = berkSecondary(species);
        return path == BerkSecondary.AURA_IMMOLATE || path == BerkSecondary.THUNDERSTORM;
    }

    /**
     * night_fury gets 60 ticks. Every other species gets BERK_AURA_USER_TICKS, 800, whether or not
     * berkSustainsAbility accepts it.
     */
    public static int berkSustainedTicks(String species) {
        return berkSecondary(species) == BerkSecondary.THUNDERSTORM
            ? BERK_THUNDERSTORM_TICKS
            : BERK_AURA_USER_TICKS;
    }

    /**
     * Only the aura species carry the 60-second cooldown; night_fury's thunderstorm returns 0.
     */
    public static int berkSustainedCooldownSeconds(String species) {
        return berkSecondary(species) == BerkSecondary.AURA_IMMOLATE
            ? BERK_AURA_COOLDOWN_SECONDS
            : 0;
    }

    /**
     * Returns a field name string. The result is null for species without one, including
     * night_fury, whose secondary is also sustained.
     */
    public static String berkSelfAbilitySoundField(String species) {
        switch (speciesOf(species)) {
            case "skrill": return "SKRILL_SPECIAL";
            case "monstrous_nightmare": return "MONSTROUS_NIGHTMARE_SPECIAL";
            case "light_fury": case "night_light": return "LIGHT_FURY_SPECIAL";
            default: return null;
        }
    }

    /**
     * True for gronckle, night_fury, light_fury, night_light and triple_stryke.
     */
    public static boolean berkProjectileNeedsCharge(String species) {
        return berkFire(species) == BerkFire.PROJECTILE;
    }

    public static boolean berkStingAppliesEffect(String species) {
        return berkFire(species) == BerkFire.STING;
    }

    /**
     * The stinger leaps higher (0.95) than every other species (0.5).
     */
    public static double berkLeapVertical(String species) {
        switch (speciesOf(species)) {
            case "stinger": return BERK_LEAP_VERTICAL_STINGER;
            default: return BERK_LEAP_VERTICAL;
        }
    }

    /**
     * True for stinger through its RAM fire, and for both speed stinger forms through BODY_RAM.
     */
    public static boolean berkHasLeap(String species) {
        BerkFire fire = berkFire(species);
        return fire == BerkFire.RAM || berkSecondary(species) == BerkSecondary.BODY_RAM;
    }

    public static boolean berkChargeable(String species) {
        BerkFire fire = berkFire(species);
        return fire == BerkFire.BREATH || fire == BerkFire.PROJECTILE;
    }

    /**
     * Unlike kindOf, this requires the namespace to equal BERK_NS exactly, case included. The path
     * is returned as given, not normalized: "Gronckle" comes back as "Gronckle", because
     * berkChargeable normalizes only for its own test.
     */
    public static String chargeSpeciesOf(String namespace, String path) {
        if (namespace == null || path == null) {
            return null;
        }
        if (!BERK_NS.equals(namespace)) {
            return null;
        }
        return berkChargeable(path) ? path : null;
    }

    /**
     * night_fury gets 6, and light_fury and night_light get 5. Unlisted and unknown species get
     * the default of 3.
     */
    public static int berkShotAllowance(String species) {
        switch (speciesOf(species)) {
            case "night_fury": return 6;
            case "light_fury": return 5;
            case "night_light": return 5;
            case "deadly_nadder": return 4;
            case "zippleback": return 4;
            case "skrill": return 4;
            case "monstrous_nightmare": return 4;
            case "triple_stryke": return 4;
            case "terrible_terror": return 3;
            case "stormcutter": return 3;
            case "gronckle": return 3;
            default: return 3;
        }
    }

    public static boolean berkFreezesMotion(String species) {

        return berkParalyzesOnSting(species);
    }

    /**
     * Like bookSit, but the sneak must also have lasted BERK_SIT_HOLD_TICKS, 60 ticks, inclusive.
     */
    public static boolean berkSitting(boolean onGround, boolean sneaking, boolean moving, int sneakTicks) {
        return onGround && sneaking && !moving && sneakTicks >= BERK_SIT_HOLD_TICKS;
    }

    /**
     * Built once during class initialization. The outer map is unmodifiable and keyed by
     * normalized Berk species names.
     */
    private static final Map<String, LinkedHashMap<Integer, String>> BERK_VARIANTS = berkVariantTable();

    // Builds an ordered variant map from alternating (variant number, skin name) arguments.
    private static LinkedHashMap<Integer, String> berkSkin(Object... pairs) {
        LinkedHashMap<Integer, String> map = new LinkedHashMap<>();
        // The bound i + 1 < length stops before a trailing unpaired argument, which is then
        // ignored. A key that is not an Integer, or a name that is not a String, throws
        // ClassCastException. Insertion order is kept, and berkVariantIndices relies on it.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put((Integer) pairs[i], (String) pairs[i + 1]);
        }
        return map;
    }

    private static Map<String, LinkedHashMap<Integer, String>> berkVariantTable() {
        Map<String, LinkedHashMap<Integer, String>> m = new HashMap<>();
        m.put("deadly_nadder", berkSkin(0, "stormfly", 1, "deadly_nadder", 2, "kingstail", 3, "scardian", 4, "springshedder", 5, "hjarta", 6, "bork_week", 7, "flystorm", 8, "hjaldr", 9, "barklethorn", 10, "lethal_lancebeak", 11, "seedling_stormpest"));
        m.put("gronckle", berkSkin(0, "meatlug", 1, "hjarta", 2, "junior_tuffnut_junior", 3, "gronckle", 4, "cheesemonger", 5, "exiled", 6, "rubblegrubber", 7, "barn", 8, "crubble", 9, "yawnckle"));
        m.put("light_fury", berkSkin(0, "light_fury", 1, "sveinn", 2, "drottinn", 3, "grogaldr", 4, "drottinn_grogaldr", 5, "sveinn_grogaldr"));
        m.put("monstrous_nightmare", berkSkin(0, "hookfang", 1, "mountain", 2, "bloodroot", 3, "fangmaster", 4, "burlystorm", 5, "wolfsbane", 6, "exiled", 7, "hellebore", 8, "carnation", 9, "cardinal", 10, "sunfyre", 11, "rainbow", 12, "tsukarion", 13, "fanghook"));
        // Variant numbers need not be contiguous: here 101 follows 6, and night_light on the next
        // line skips 10.
        m.put("night_fury", berkSkin(0, "night_fury", 1, "sentinel", 2, "karma", 3, "arsian", 4, "svartr", 5, "albino", 6, "nebula", 101, "toothless"));
        m.put("night_light", berkSkin(0, "dart", 1, "pouncer", 2, "ruffrunner", 3, "leopard", 4, "dusk", 5, "appaloosa", 6, "skydancer", 7, "nightdancer", 8, "iridescence", 9, "ashwing", 11, "harlequeen"));
        m.put("skrill", berkSkin(0, "skrill", 1, "stormshadow", 2, "icebane", 3, "fryrir", 4, "crimson", 5, "nemesis", 6, "tempest", 7, "pickle", 8, "zen", 9, "spark", 10, "albino", 11, "moonshock", 12, "spring_storm"));
        m.put("speed_stinger", berkSkin(0, "speed_stinger", 1, "floutscout", 2, "ice_breaker", 3, "sweet_sting"));
        m.put("speed_stinger_leader", berkSkin(0, "speed_stinger_leader", 1, "floutscout_leader", 2, "ice_breaker_leader", 3, "sweet_sting_leader"));
        m.put("stinger", berkSkin(0, "wildroar", 1, "mudsmasher", 2, "sandscorcher", 3, "badlands", 4, "kingly", 5, "coastal_predator"));
        m.put("stormcutter", berkSkin(0, "cloudjumper", 1, "scorched", 2, "parchment", 3, "beetle", 4, "glacier", 5, "albino", 6, "magma", 7, "verdant", 8, "lavender"));
        m.put("terrible_terror", berkSkin(0, "terrible_terror", 1, "blar", 2, "sneaky", 3, "terror", 4, "sharpshot", 5, "iggy", 6, "pain", 7, "head", 8, "chomp"));
        m.put("triple_stryke", berkSkin(0, "champion", 1, "eclipser", 2, "nikora_triple_stryke", 3, "starstreak", 4, "triple_stryke", 5, "spyro", 6, "blue", 7, "boreas", 8, "sleuther", 9, "rosethorn"));
        m.put("zippleback", berkSkin(0, "pistill", 1, "sandr", 2, "fart_n_sniff", 3, "hodd", 4, "hjarta", 5, "exiled", 6, "whip_n_lash", 7, "leaf_n_bark", 8, "purple_n_nurple", 9, "hamfeist", 10, "kandy_n_kane"));
        return Collections.unmodifiableMap(m);
    }

    /**
     * Returns keys in insertion order; for example, night_fury gives 0, 1, 2, 3, 4, 5, 6, 101.
     * Unknown species give an empty array rather than null.
     */
    public static int[] berkVariantIndices(String species) {
        LinkedHashMap<Integer, String> skins = BERK_VARIANTS.get(speciesOf(species));
        if (skins == null) {
            return new int[0];
        }
        int[] out = new int[skins.size()];
        int i = 0;
        for (Integer num : skins.keySet()) {
            out[i++] = num;
        }
        return out;
    }

    /**
     * Returns null for unknown species and for numbers missing from the table, such as night_light
     * variant 10.
     */
    public static String berkVariantName(String species, int variant) {
        LinkedHashMap<Integer, String> skins = BERK_VARIANTS.get(speciesOf(species));
        return skins == null ? null : skins.get(variant);
    }

    public static int berkVariantCount(String species) {
        LinkedHashMap<Integer, String> skins = BERK_VARIANTS.get(speciesOf(species));
        return skins == null ? 0 : skins.size();
    }

    /**
     * Requires more than one skin; unknown species give a count of 0 and therefore false.
     */
    public static boolean berkHasVariants(String species) {
        return berkVariantCount(species) > 1;
    }

    public static boolean isGronckle(String species) {
        return "gronckle".equals(speciesOf(species));
    }

    /**
     * Adds a rise proportional to horizontal distance: for x 3 and z 4 the length is 5, so y gains
     * 5 × 0.20 = 1.0. Only x and z feed the length.
     */
    public static double berkSpikeAimY(double x, double y, double z) {
        double len = Math.sqrt(x * x + z * z);
        return y + len * BERK_NADDER_SPIKE_UPWARD_BIAS;
    }

    /**
     * Places the spike just outside the body: a half width of 0.3 gives 0.3 + 0.25 + 0.05 = 0.6.
     * Zero or negative widths fall back to 0.3, which gives the same 0.6.
     */
    public static double berkSpikeOriginOffset(double playerHalfWidth) {
        double half = playerHalfWidth > 0.0 ? playerHalfWidth : 0.3D;
        return half + BERK_SPIKE_ARROW_HALF_WIDTH + BERK_SPIKE_ORIGIN_EPSILON;
    }

    /**
     * A null species becomes "dragon:breath" or "dragon:secondary". Other input is normalized, so
     * " Gronckle" gives "gronckle:breath".
     */
    public static String abilityCooldownKey(String species, boolean secondary) {
        String base = species == null ? "dragon" : speciesOf(species);
        return base + (secondary ? ABILITY_KEY_SECONDARY : ABILITY_KEY_BREATH);
    }

    /**
     * Book labels humanize the last segment of the class name or attack id. Berk labels are fixed
     * strings chosen per secondary or fire type, or humanized clip names. Other namespaces get a
     * generic label.
     */
    public static String abilityLabel(String namespace, String species, boolean secondary) {
        Kind kind = kindOf(namespace);
        String sp = speciesOf(species);
        if (kind == Kind.BOOK) {
            if (secondary) {
                String cls = bookSecondaryAbilityClass(sp);
                if (cls == null) return "2. yetenek";
                // Takes the simple class name after the last dot. humanize then strips "Ability"
                // and splits camel case, so a class ending in SpikeBarrageAbility becomes "Spike
                // Barrage".
                int dot = cls.lastIndexOf('.');
                return humanize(dot < 0 ? cls : cls.substring(dot + 1));
            }
            String attack = bookAttackId(sp);
            if (attack != null) {
                // Cuts after whichever of '/' or ':' comes last, so "bookofdragons:precise_beam"
                // gives "precise_beam" and then "Precise Beam". If neither character occurs, the
                // index is -1 and the whole id is kept.
                int slash = Math.max(attack.lastIndexOf('/'), attack.lastIndexOf(':'));
                return humanize(attack.substring(slash + 1));
            }
            return "Nefes";
        }
        if (kind == Kind.BERK) {
            if (secondary) {
                switch (berkSecondary(sp)) {
                    case TAIL_SPIKES: return "Kuyruk Dikenleri";
                    case PRIMARY_IGNITE: return "Gaz Ateşleme";
                    // skrill and monstrous_nightmare share AURA_IMMOLATE, so skrill is given its
                    // own label here.
                    case AURA_IMMOLATE: return "skrill".equals(sp) ? "Elektrik Alanı" : "Kendini Tutuşturma";
                    case CLOAK: return "Görünmezlik";
                    case THUNDERSTORM: return "Yıldırım Fırtınası";
                    case BODY_RAM: return "Sıçrayış";
                    case FIRE_SECONDARY: {
                        // humanize does not treat dots as separators, so "HeadGrowl" becomes "Head
                        // Growl" but "triple_stryke.sting" becomes "Triple Stryke.sting".
                        String clip = berkSecondaryClip(sp);
                        return clip != null ? humanize(clip) : "2. atış";
                    }
                    default: return "2. yetenek";
                }
            }
            switch (berkFire(sp)) {
                case STING: return "Zehirli Sokma";
                case RAM: return "Sıçrayış (Ram)";
                case BREATH: {
                    String clip = berkBreathClip(sp);
                    return clip != null ? humanize(clip) : "Nefes";
                }
                case PROJECTILE: {
                    String clip = berkBreathClip(sp);
                    // These three species return a fixed label before their clip is used, so only
                    // gronckle and triple_stryke reach the humanized clip.
                    if ("night_fury".equals(sp) || "light_fury".equals(sp) || "night_light".equals(sp))
                        return "Plazma Işını";
                    return clip != null ? humanize(clip) : "Mermi";
                }
                default: return "Nefes";
            }
        }
        return secondary ? "2. yetenek" : "Yetenek";
    }

    /**
     * Null and empty input are returned unchanged. A trailing "Ability" is dropped, '_' and '-'
     * become spaces and capitalize the next character, and an uppercase letter after a
     * non-uppercase character gets a space before it, so runs of capitals stay together. Example:
     * "Gronckle.Breath" gives "Gronckle. Breath".
     */
    public static String humanize(String raw) {
        if (raw == null || raw.isEmpty()) return raw;
        String s = raw.endsWith("Ability") ? raw.substring(0, raw.length() - "Ability".length()) : raw;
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
        // trim removes the space left by a leading or trailing separator; for example, "_x" builds
        // " X" and returns "X".
        return out.toString().trim();
    }

    /**
     * Returns a setter method name for deadly_nadder and zippleback, and null for every other
     * species.
     */
    public static String berkSecondaryFlagSetter(String species) {
        switch (speciesOf(species)) {
            case "deadly_nadder": return "setMarkFired";
            case "zippleback": return "setMarkIgniting";
            default: return null;
        }
    }

    public static int berkFireAttempts() {
        return BERK_FIRE_ATTEMPTS;
    }

    public static int berkSecondaryTicks() {
        return BERK_SECONDARY_TICKS;
    }

    /**
     * Checks run in order and the first match wins, with vertical tested before horizontal.
     * Vertical -0.1 with horizontal 0.5 gives "glide", while vertical 0 with horizontal 0.5 gives
     * "boost" when sprinting and "flapPowered" otherwise. Vertical speeds from -0.06 up to just
     * below 0.05 fall through to the horizontal tests; null means on the ground.
     */
    public static String bookAirMotionMethod(double vertical, double horizontal, boolean sprinting, boolean onGround) {
        if (onGround) return null;
        if (vertical <= -0.55D) return "dive";
        if (vertical >= 0.35D) return "flyUp";
        if (vertical >= 0.05D) return "flapPowered";
        if (vertical < -0.06D) return "glide";
        if (horizontal >= 0.32D) return sprinting ? "boost" : "flapPowered";
        if (horizontal <= 0.08D) return "hover";
        return "fly";
    }

    /**
     * Strafe is checked before vertical, so strafe 0.6 with vertical 0.7 gives the sideways-right
     * orientation. Null means no special orientation.
     */
    public static String bookAirOrientation(boolean onGround, double strafe, double vertical) {
        if (onGround) return null;
        if (strafe >= 0.5D) return "sidewaysRightOrientation";
        if (strafe <= -0.5D) return "sidewaysLeftOrientation";
        if (vertical >= 0.55D) return "flyingUpOrientation";
        return null;
    }

    /**
     * Both thresholds are inclusive: 0.18 gives "incapacitated", 0.30 gives "cautious", and 0.36
     * gives null.
     */
    public static String bookWoundedPose(double healthFraction) {
        if (healthFraction <= BOOK_INCAPACITATED_HEALTH) return "incapacitated";
        if (healthFraction <= BOOK_CAUTIOUS_HEALTH) return "cautious";
        return null;
    }

    /**
     * Each family has one gas species, matched against its own spelling. An unknown namespace
     * gives false.
     */
    public static boolean selfGasSpecies(String namespace, String species) {
        Kind kind = kindOf(namespace);
        String sp = speciesOf(species);
        if (kind == Kind.BERK) return "zippleback".equals(sp);
        if (kind == Kind.BOOK) return "hiddeous_zippleback".equals(sp);
        return false;
    }
}
