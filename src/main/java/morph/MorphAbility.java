/*
 * Defines the morph abilities and works out which of them apply to a given living entity. scanFrom
 * builds an EnumSet in stages: class checks and identity comparisons against EntityType fields, an
 * attribute threshold, then exact string matches on the registry id for several mod namespaces. It
 * returns that set as unmodifiable. Later stages read earlier results, because the SLOW_FALL rules
 * test whether FLY is already present, so the order of the blocks is part of the behaviour.
 * getAbilities and scanEntityAbilities read through MorphDataCache, while the reflective FLYING
 * lookup keeps its answers in a static concurrent map shared by every caller.
 */
package morph;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Constant order fixes each ordinal() and the iteration order of every EnumSet built from these
 * constants, including the sets returned by scanFrom, so inserting or reordering constants changes
 * both.
 */
public enum MorphAbility {
    FLY,           // Flight
    SWIM,          // Enhanced swimming
    FIRE_IMMUNE,   // Fire/lava immunity
    CLIMB,         // Wall climbing
    POISON_ATTACK, // Attacks apply poison
    WITHER_ATTACK, // Attacks apply wither effect
    EXPLODE,       // Can explode (creeper)
    SHOOT_FIREBALL,// Can shoot fireballs (blaze, ghast)
    TELEPORT,      // Teleportation (enderman)
    LASER,         // Laser beam attack (guardian, elder guardian)
    THROW_POTION,  // Can throw potions (witch)
    SLOW_FALL,     // Slow falling effect
    NIGHT_VISION,  // Night vision
    WATER_BREATHING, // Water breathing
    STEP_UP,       // Extra step height
    FALL_RESISTANCE, // Fall damage resistance
    MAGMA_WALK,    // Walk on lava safely
    SONIC_BOOM,    // Sonic boom attack (warden)
    LEVITATION,    // Levitation effect on hit (shulker)
    HOVER,         // Can hover/float
    WATER_WALK,    // Walk on water
    WITHER_SKULL,  // Shoot wither skulls
    ENDER_PEARL,   // Throw ender pearls
    SNOWBALL,      // Throw snowballs
    ARROW_SHOOT,   // Shoot arrows (skeleton, pillager)
    POTION_THROW,  // Throw potions
    FANGS_SUMMON,  // Summon evoker fangs
    SLOW,          // Very slow movement (turtle, slime)
    FAST,          // Fast movement (cat, ocelot)
    VERY_FAST,     // Very fast movement (rabbit)
    SWIM_FAST,     // Fast underwater movement
    POISON_STING,  // Poison sting attack (bee)
    TONGUE_ATTACK, // Long-range tongue attack (frog)
    RAM_ATTACK,    // Powerful ramming attack (goat)
    SNEEZE_ATTACK, // Sneeze/spit attack (panda)
    LIGHT_EMITTER, // Creates light sources (allay)
    ROSE_GIVING,   // Can give roses (iron golem)
    HEAL_AURA,     // Passive healing aura (axolotl)
    TRIDENT_THROW, // Throw tridents (drowned)
    HUNGER_ATTACK, // Makes target hungry (husk)
    WOLF_HOWL,     // Howl (wolf)
    CAT_HISS,      // Intimidation hiss (cat, ocelot)
    POLAR_CLAW,    // Strong claw attack (polar bear)
    PHANTOM_DIVE,  // Undead dive attack
    RAVAGER_ROAR,  // Area effect roar
    ILLUSIONER_CLONE, // Creates illusions
    SLIME_SPLIT,   // Can split on death (slime, magma cube)
    ALLAY_COLLECT, // Collects and delivers items
    ENDER_DRAGON_FIREBALL, // Large explosive dragon fireball
    WITHER_SHIELD; // Wither boss armor/damage shield

    // Per-class cache of whether an entity class (or one of its superclasses)
    // declares a `FLYING` data accessor field; a loaded class's field layout
    // never changes, so the result can be kept for the JVM lifetime.
    private static final Map<Class<?>, Boolean> FLYING_ACCESSOR_CACHE = new ConcurrentHashMap<>();

    /**
     * Check if an entity type is a dragon mod morph based on its registry namespace.
     */
    public static boolean isDragonMorphNamespace(EntityType<?> type) {
        // A null type is rejected before the registry is touched, so callers may pass a missing
        // type without a check of their own.
        if (type == null) return false;
        
        // The lookup is wrapped so that any failure, checked or not, is reported as "not a dragon
        // morph" instead of propagating into the ability scan that calls this.
        try {
            // The key comes from the Forge entity-type registry, so only registered types can
            // match; the type's class plays no part in the result.
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
            // A type with no registry key cannot have a namespace, so it is treated as no match.
            if (key == null) return false;
            
            // Check by namespace
            String ns = key.m_135827_();
            // The comparison is exact and case-sensitive and is made against two fixed namespace
            // literals, so any other namespace yields false. Calling equals on the literal also
            // keeps a null namespace from throwing.
            return "bookofdragons".equals(ns) || "dragonsofberk".equals(ns);
            
        } catch (Throwable t) {
            // Catching Throwable also swallows errors, so a broken registry state shows up only as
            // a false result here.
            return false;
        }
    }

    /**
     * Returns the abilities held by the cached data for this type and level. No scan happens in
     * this method itself, and when the cache yields no data the result is a newly created empty
     * EnumSet rather than null.
     */
    public static Set<MorphAbility> getAbilities(EntityType<?> type, Level level) {
        // The cache is keyed on both type and level as passed in; what it computes or stores is
        // decided inside MorphDataCache.
        MorphDataCache.MorphData data = MorphDataCache.getData(type, level);
        // The empty fallback is a fresh set on every call, so no empty instance is shared between
        // callers.
        return data != null ? data.abilities : EnumSet.noneOf(MorphAbility.class);
    }

    // Convenience overload; delegates to getAbilities(EntityType, Level)
    public static Set<MorphAbility> scanEntityAbilities(EntityType<?> type, Player player) {
        // The player is dereferenced to obtain the level argument via m_9236_, so a null player
        // throws here instead of reaching the cache.
        return getAbilities(type, player.m_9236_());
    }

    /**
     * Performs the actual entity scanning for abilities.
     */
    static Set<MorphAbility> scanFrom(LivingEntity living) {
        // An EnumSet keeps one bit per constant, so repeated add calls for the same ability across
        // the overlapping rules below leave the set unchanged; the final content is simply the
        // union of every rule that matched.
        Set<MorphAbility> scanned = EnumSet.noneOf(MorphAbility.class);
        // Every type test below compares this reference with static EntityType fields by identity
        // (==), not by id, so only those exact registered instances match.
        EntityType<?> type = living.m_6095_();
        // The id string, of the form namespace:path as the literals below show, drives the
        // mod-specific branches. A prefix check on the namespace guards each group so that other
        // namespaces skip its string comparisons.
        String mobId = EntityType.m_20613_(type).toString();

        // --- Basic capabilities ---
        if (living instanceof FlyingMob
                || living instanceof FlyingAnimal
                || hasFlyingAccessor(living)
                || type == EntityType.f_20549_
                || type == EntityType.f_20550_
                || type == EntityType.f_20508_
                || type == EntityType.f_20509_
                || type == EntityType.f_20551_
                || type == EntityType.f_20453_
                || type == EntityType.f_20491_
                || type == EntityType.f_217014_
                || type == EntityType.f_20496_
                || type == EntityType.f_20565_) scanned.add(MorphAbility.FLY);
        // FIRE_IMMUNE combines the entity's own m_5825_ result with a fixed list of types; either
        // source alone is enough.
        if (living.m_5825_()
                || type == EntityType.f_20551_
                || type == EntityType.f_20453_
                || type == EntityType.f_20468_
                || type == EntityType.f_20482_
                || type == EntityType.f_20496_
                || type == EntityType.f_20497_
                || type == EntityType.f_20500_
                || type == EntityType.f_20531_) scanned.add(MorphAbility.FIRE_IMMUNE);
        // WATER_BREATHING likewise ORs the instance's m_6040_ result with a fixed type list.
        // WaterAnimal instances and the dragon namespaces add it again further down.
        if (living.m_6040_()
                || type == EntityType.f_20490_
                || type == EntityType.f_147039_
                || type == EntityType.f_20562_
                || type == EntityType.f_20455_
                || type == EntityType.f_20563_
                || type == EntityType.f_20480_
                || type == EntityType.f_147034_
                || type == EntityType.f_20556_
                || type == EntityType.f_20519_
                || type == EntityType.f_20489_
                || type == EntityType.f_20516_
                || type == EntityType.f_20559_) scanned.add(MorphAbility.WATER_BREATHING);
        
        // Custom detection for dragon mod morphs by NAMESPACE, not by class!
        if (isDragonMorphNamespace(type)) {
            // These two abilities are granted to every entity whose registry namespace passes
            // isDragonMorphNamespace, whatever its class or its answers to the checks above.
            scanned.add(MorphAbility.FIRE_IMMUNE);
            scanned.add(MorphAbility.WATER_BREATHING);
        }
        
        // CLIMB comes only from these two identity matches in the first stage; the alexsmobs
        // branch adds it for its own ids later.
        if (type == EntityType.f_20479_
                || type == EntityType.f_20554_) scanned.add(MorphAbility.CLIMB);
        // SLOW_FALL reads FLY, so it must stay after the FLY block above. FLY added by any later
        // stage, such as the mod branches, does not feed this check.
        if (scanned.contains(MorphAbility.FLY)
                || type == EntityType.f_20555_
                || type == EntityType.f_20508_) scanned.add(MorphAbility.SLOW_FALL);
        // NIGHT_VISION is a plain identity list with no instance or attribute test.
        if (type == EntityType.f_20549_
                || type == EntityType.f_20479_
                || type == EntityType.f_20554_
                || type == EntityType.f_20566_) scanned.add(MorphAbility.NIGHT_VISION);
        if (type == EntityType.f_20554_) scanned.add(MorphAbility.POISON_ATTACK);
        if (type == EntityType.f_20497_) scanned.add(MorphAbility.WITHER_ATTACK);
        if (type == EntityType.f_20558_) scanned.add(MorphAbility.EXPLODE);
        if (type == EntityType.f_20551_
                || type == EntityType.f_20453_
                || type == EntityType.f_20496_) scanned.add(MorphAbility.SHOOT_FIREBALL);
        // One type receives two abilities here at once, TELEPORT and ENDER_PEARL.
        if (type == EntityType.f_20566_) { scanned.add(MorphAbility.TELEPORT); scanned.add(MorphAbility.ENDER_PEARL); }
        if (type == EntityType.f_20455_
                || type == EntityType.f_20563_) scanned.add(MorphAbility.LASER);
        if (type == EntityType.f_20495_) scanned.add(MorphAbility.THROW_POTION);
        // Any WaterAnimal instance gains both abilities, including types that appear in none of
        // the lists, because this is a class test rather than a type comparison.
        if (living instanceof WaterAnimal) { scanned.add(MorphAbility.WATER_BREATHING); scanned.add(MorphAbility.SWIM); }

        // --- Mob-specific mechanics ---
        // Swim: aquatic / semi-aquatic mobs swim meaningfully better than terrain-only ones
        if (type == EntityType.f_20559_
                || type == EntityType.f_20480_
                || type == EntityType.f_147034_
                || type == EntityType.f_20556_
                || type == EntityType.f_20519_
                || type == EntityType.f_20489_
                || type == EntityType.f_20516_
                || type == EntityType.f_147039_
                || type == EntityType.f_20490_
                || type == EntityType.f_20455_
                || type == EntityType.f_20563_) scanned.add(MorphAbility.SWIM);
        
        // Step up: large mobs or mobs with STEP_HEIGHT_ADDITION > 0.5
        AttributeInstance stepAttr = living.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get());
        // Because && binds tighter than ||, this reads as (stepAttr != null && value > 0.5) || any
        // listed type. A missing attribute therefore still allows the type matches. For example, a
        // value of 0.6 from m_22115_ grants STEP_UP, while exactly 0.5 grants it only if the type
        // is listed.
        if (stepAttr != null
                && stepAttr.m_22115_() > 0.5
                || type == EntityType.f_20457_
                || type == EntityType.f_20560_
                || type == EntityType.f_20503_
                || type == EntityType.f_243976_
                || type == EntityType.f_20518_) scanned.add(MorphAbility.STEP_UP);

        // Fall resistance
        if (type == EntityType.f_20553_
                || type == EntityType.f_20505_
                || type == EntityType.f_20452_
                || type == EntityType.f_20517_
                || type == EntityType.f_20555_
                || type == EntityType.f_20508_
                || type == EntityType.f_20549_
                || type == EntityType.f_20460_
                || type == EntityType.f_20490_) scanned.add(MorphAbility.FALL_RESISTANCE);

        // Magma walk
        if (type == EntityType.f_20482_
                || type == EntityType.f_20468_) scanned.add(MorphAbility.MAGMA_WALK);

        // Levitation: levitation-specific ranged attackers
        if (type == EntityType.f_20521_) scanned.add(MorphAbility.LEVITATION);

        // Snowball: throwers of snowballs
        if (type == EntityType.f_20528_) scanned.add(MorphAbility.SNOWBALL);

        // Fangs summon: evocation-based attackers
        if (type == EntityType.f_20568_) scanned.add(MorphAbility.FANGS_SUMMON);

        // Wither skull / wither shield
        if (type == EntityType.f_20496_) { scanned.add(MorphAbility.WITHER_SKULL); scanned.add(MorphAbility.WITHER_SHIELD); }

        // Arrow shoot
        if (type == EntityType.f_20524_
                || type == EntityType.f_20481_
                || type == EntityType.f_20513_) scanned.add(MorphAbility.ARROW_SHOOT);

        // Sonic boom
        if (type == EntityType.f_217015_) scanned.add(MorphAbility.SONIC_BOOM);

        // Heal aura
        if (type == EntityType.f_147039_) scanned.add(MorphAbility.HEAL_AURA);

        // Poison sting
        if (type == EntityType.f_20550_) scanned.add(MorphAbility.POISON_STING);

        // Tongue attack
        if (type == EntityType.f_217012_) scanned.add(MorphAbility.TONGUE_ATTACK);

        // Ram attack
        if (type == EntityType.f_147035_) scanned.add(MorphAbility.RAM_ATTACK);

        // Sneeze attack
        if (type == EntityType.f_20507_) scanned.add(MorphAbility.SNEEZE_ATTACK);

        // Allay collect
        if (type == EntityType.f_217014_) { scanned.add(MorphAbility.LIGHT_EMITTER); scanned.add(MorphAbility.ALLAY_COLLECT); }

        // Rose giving
        if (type == EntityType.f_20460_) { scanned.add(MorphAbility.ROSE_GIVING); scanned.add(MorphAbility.FALL_RESISTANCE); }

        // Hunger attack
        if (type == EntityType.f_20458_) scanned.add(MorphAbility.HUNGER_ATTACK);

        // Trident throw
        if (type == EntityType.f_20562_) scanned.add(MorphAbility.TRIDENT_THROW);

        // Adding abilities already present leaves the set unchanged, so this block can overlap the
        // earlier lists for the same type without altering the result.
        if (type == EntityType.f_20490_) {
            scanned.add(MorphAbility.FALL_RESISTANCE);
            scanned.add(MorphAbility.WATER_BREATHING);
            scanned.add(MorphAbility.SWIM);
            scanned.add(MorphAbility.SLOW);
        }

        // Wolf howl
        if (type == EntityType.f_20499_) scanned.add(MorphAbility.WOLF_HOWL);

        // Cat/ocelot hiss intimidation
        if (type == EntityType.f_20553_
                || type == EntityType.f_20505_) scanned.add(MorphAbility.CAT_HISS);

        // Polar claw
        if (type == EntityType.f_20514_) scanned.add(MorphAbility.POLAR_CLAW);

        // Phantom dive
        if (type == EntityType.f_20509_) scanned.add(MorphAbility.PHANTOM_DIVE);

        // Ravager roar
        if (type == EntityType.f_20518_) scanned.add(MorphAbility.RAVAGER_ROAR);

        // Illusioner clone
        if (type == EntityType.f_20459_) scanned.add(MorphAbility.ILLUSIONER_CLONE);

        // Slime split
        if (type == EntityType.f_20526_
                || type == EntityType.f_20468_) scanned.add(MorphAbility.SLIME_SPLIT);

        // Ender dragon fireball
        if (type == EntityType.f_20565_) scanned.add(MorphAbility.ENDER_DRAGON_FIREBALL);

        // Movement speed flags
        if (type == EntityType.f_20490_) scanned.add(MorphAbility.SLOW);
        // FAST is spread over three separate checks (here and below); together with the SLOW
        // checks, no type in the shown lists receives both SLOW and FAST.
        if (type == EntityType.f_20553_
                || type == EntityType.f_20505_) scanned.add(MorphAbility.FAST);
        // VERY_FAST is set for a single type, which gets neither SLOW nor FAST from these lists.
        if (type == EntityType.f_20517_) scanned.add(MorphAbility.VERY_FAST);
        // The two types granted SLIME_SPLIT above are also marked SLOW here.
        if (type == EntityType.f_20526_
                || type == EntityType.f_20468_) scanned.add(MorphAbility.SLOW);
        if (type == EntityType.f_20457_
                || type == EntityType.f_20560_
                || type == EntityType.f_20503_) scanned.add(MorphAbility.FAST);
        if (type == EntityType.f_20479_
                || type == EntityType.f_20554_) scanned.add(MorphAbility.FAST);
        // SWIM_FAST is set only for this one type and is separate from the SWIM flag granted
        // earlier.
        if (type == EntityType.f_20559_) scanned.add(MorphAbility.SWIM_FAST);
        // Types outside every speed list keep no speed flag at all, so callers must treat the
        // absence of SLOW, FAST and VERY_FAST as the default.
        if (type == EntityType.f_20555_
                || type == EntityType.f_20528_) scanned.add(MorphAbility.SLOW);

        // --- Alex's Mobs entity IDs ---
        if (mobId.startsWith("alexsmobs:")) {
            // Flying mobs
            if (mobId.equals("alexsmobs:hummingbird")
                    || mobId.equals("alexsmobs:sunbird")
                    || mobId.equals("alexsmobs:bald_eagle")
                    || mobId.equals("alexsmobs:seagull")
                    || mobId.equals("alexsmobs:frigatebird")
                    || mobId.equals("alexsmobs:potoo")
                    || mobId.equals("alexsmobs:crow")
                    || mobId.equals("alexsmobs:blue_jay")
                    || mobId.equals("alexsmobs:toucan")
                    || mobId.equals("alexsmobs:roadrunner")
                    || mobId.equals("alexsmobs:cosmaw")
                    || mobId.equals("alexsmobs:void_worm")
                    || mobId.equals("alexsmobs:endergrade")
                    || mobId.equals("alexsmobs:straddler")
                    || mobId.equals("alexsmobs:soul_vulture")
                    || mobId.equals("alexsmobs:dropbear")) scanned.add(MorphAbility.FLY);

            // Water breathing
            if (mobId.equals("alexsmobs:platypus")
                    || mobId.equals("alexsmobs:alligator")
                    || mobId.equals("alexsmobs:crocodile")
                    || mobId.equals("alexsmobs:sand_owl")
                    || mobId.equals("alexsmobs:giant_squid")
                    || mobId.equals("alexsmobs:cachalot_whale")
                    || mobId.equals("alexsmobs:orca")
                    || mobId.equals("alexsmobs:hammerhead_shark")
                    || mobId.equals("alexsmobs:flying_fish")
                    || mobId.equals("alexsmobs:mudskipper")
                    || mobId.equals("alexsmobs:terrapin")
                    || mobId.equals("alexsmobs:catfish")
                    || mobId.equals("alexsmobs:devils_hole_pupfish")
                    || mobId.equals("alexsmobs:lobster")
                    || mobId.equals("alexsmobs:blobfish")
                    || mobId.equals("alexsmobs:mantis_shrimp")
                    || mobId.equals("alexsmobs:mimic_octopus")
                    || mobId.equals("alexsmobs:jellyfish")
                    || mobId.equals("alexsmobs:comb_jelly")
                    || mobId.equals("alexsmobs:anaconda")
                    || mobId.equals("alexsmobs:rattlesnake")
                    || mobId.equals("alexsmobs:seal")
                    || mobId.equals("alexsmobs:capybara")) scanned.add(MorphAbility.WATER_BREATHING);

            // Fire immune mobs
            if (mobId.equals("alexsmobs:riverwolf")
                    || mobId.equals("alexsmobs:toucan")
                    || mobId.equals("alexsmobs:guster")
                    || mobId.equals("alexsmobs:laviathan")
                    || mobId.equals("alexsmobs:cosmaw")
                    || mobId.equals("alexsmobs:void_worm")
                    || mobId.equals("alexsmobs:endergrade")
                    || mobId.equals("alexsmobs:warped_mosco")
                    || mobId.equals("alexsmobs:straddler")
                    || mobId.equals("alexsmobs:tusklin")
                    || mobId.equals("alexsmobs:underminer")
                    || mobId.equals("alexsmobs:warped_toad")) scanned.add(MorphAbility.FIRE_IMMUNE);

            // Swim
            if (mobId.equals("alexsmobs:orca")
                    || mobId.equals("alexsmobs:hammerhead_shark")
                    || mobId.equals("alexsmobs:cachalot_whale")
                    || mobId.equals("alexsmobs:giant_squid")
                    || mobId.equals("alexsmobs:seal")
                    || mobId.equals("alexsmobs:platypus")
                    || mobId.equals("alexsmobs:alligator")
                    || mobId.equals("alexsmobs:crocodile")
                    || mobId.equals("alexsmobs:lobster")
                    || mobId.equals("alexsmobs:mantis_shrimp")
                    || mobId.equals("alexsmobs:mimic_octopus")
                    || mobId.equals("alexsmobs:jellyfish")
                    || mobId.equals("alexsmobs:comb_jelly")
                    || mobId.equals("alexsmobs:catfish")
                    || mobId.equals("alexsmobs:devils_hole_pupfish")
                    || mobId.equals("alexsmobs:flying_fish")
                    || mobId.equals("alexsmobs:mudskipper")
                    || mobId.equals("alexsmobs:terrapin")
                    || mobId.equals("alexsmobs:blobfish")) scanned.add(MorphAbility.SWIM);

            // Fly + Fire Immune
            if (mobId.equals("alexsmobs:cosmaw")
                    || mobId.equals("alexsmobs:void_worm")
                    || mobId.equals("alexsmobs:endergrade")
                    || mobId.equals("alexsmobs:straddler")) {
                // These ids already appear in both the FLY and FIRE_IMMUNE lists above, so these
                // adds leave the set as it was. They only matter if an id is later removed from
                // those lists.
                scanned.add(MorphAbility.FLY);
                scanned.add(MorphAbility.FIRE_IMMUNE);
            }

            // Fly + Water Breathing
            if (mobId.equals("alexsmobs:flying_fish")
                    || mobId.equals("alexsmobs:seagull")
                    || mobId.equals("alexsmobs:frigatebird")
                    || mobId.equals("alexsmobs:sand_owl")) {
                // Running before the alexsmobs slow-fall check, this FLY also makes these ids pass
                // that check through the FLY test.
                scanned.add(MorphAbility.FLY);
                scanned.add(MorphAbility.WATER_BREATHING);
            }

            // Climb
            if (mobId.equals("alexsmobs:raccoon")
                    || mobId.equals("alexsmobs:capuchin_monkey")
                    || mobId.equals("alexsmobs:marmoset")
                    || mobId.equals("alexsmobs:sugar_glider")
                    || mobId.equals("alexsmobs:dropbear")
                    || mobId.equals("alexsmobs:leafcutter_ant")) scanned.add(MorphAbility.CLIMB);

            // Night vision
            if (mobId.equals("alexsmobs:snow_leopard")
                    || mobId.equals("alexsmobs:tasmanian_devil")
                    || mobId.equals("alexsmobs:raccoon")
                    || mobId.equals("alexsmobs:soul_vulture")
                    || mobId.equals("alexsmobs:dropbear")
                    || mobId.equals("alexsmobs:endergrade")
                    || mobId.equals("alexsmobs:straddler")) scanned.add(MorphAbility.NIGHT_VISION);

            // Fall resistance
            if (mobId.equals("alexsmobs:raccoon")
                    || mobId.equals("alexsmobs:capuchin_monkey")
                    || mobId.equals("alexsmobs:marmoset")
                    || mobId.equals("alexsmobs:sugar_glider")
                    || mobId.equals("alexsmobs:dropbear")
                    || mobId.equals("alexsmobs:seagull")
                    || mobId.equals("alexsmobs:frigatebird")
                    || mobId.equals("alexsmobs:potoo")
                    || mobId.equals("alexsmobs:soul_vulture")) scanned.add(MorphAbility.FALL_RESISTANCE);

            // Poison attack
            if (mobId.equals("alexsmobs:tarantula_hawk")
                    || mobId.equals("alexsmobs:rattlesnake")
                    || mobId.equals("alexsmobs:crimson_mosquito")
                    || mobId.equals("alexsmobs:warped_mosco")
                    || mobId.equals("alexsmobs:anaconda")
                    || mobId.equals("alexsmobs:scorpion")
                    || mobId.equals("alexsmobs:cockroach")) scanned.add(MorphAbility.POISON_ATTACK);

            // Slow fall for gliders / fliers
            if (scanned.contains(MorphAbility.FLY)
                    || mobId.equals("alexsmobs:sugar_glider")
                    || mobId.equals("alexsmobs:dropbear")
                    || mobId.equals("alexsmobs:flying_fish")
                    || mobId.equals("alexsmobs:seagull")
                    || mobId.equals("alexsmobs:frigatebird")
                    || mobId.equals("alexsmobs:potoo")) scanned.add(MorphAbility.SLOW_FALL);

            // Explode
            if (mobId.equals("alexsmobs:laviathan")
                    || mobId.equals("alexsmobs:crimson_mosquito")) scanned.add(MorphAbility.EXPLODE);

            // Step up
            if (mobId.equals("alexsmobs:elephant")
                    || mobId.equals("alexsmobs:grizzly_bear")
                    || mobId.equals("alexsmobs:moose")
                    || mobId.equals("alexsmobs:bison")
                    || mobId.equals("alexsmobs:rhinoceros")
                    || mobId.equals("alexsmobs:crocodile")
                    || mobId.equals("alexsmobs:alligator")
                    || mobId.equals("alexsmobs:komodo_dragon")
                    || mobId.equals("alexsmobs:anaconda")
                    || mobId.equals("alexsmobs:tiger")
                    || mobId.equals("alexsmobs:kangaroo")) scanned.add(MorphAbility.STEP_UP);

            // Magma walk
            if (mobId.equals("alexsmobs:laviathan")
                    || mobId.equals("alexsmobs:straddler")
                    || mobId.equals("alexsmobs:warped_toad")
                    || mobId.equals("alexsmobs:tusklin")
                    || mobId.equals("alexsmobs:underminer")) scanned.add(MorphAbility.MAGMA_WALK);

            // Teleport
            if (mobId.equals("alexsmobs:endergrade")
                    || mobId.equals("alexsmobs:void_worm")
                    || mobId.equals("alexsmobs:straddler")) scanned.add(MorphAbility.TELEPORT);

            // Laser
            if (mobId.equals("alexsmobs:comb_jelly")
                    || mobId.equals("alexsmobs:void_worm")) scanned.add(MorphAbility.LASER);

            // Throw potion (skunk spray)
            if (mobId.equals("alexsmobs:skunk")
                    || mobId.equals("alexsmobs:banana_slug")) scanned.add(MorphAbility.THROW_POTION);

            // Fly + Fire Immune + Teleport (Void Worm)
            if (mobId.equals("alexsmobs:void_worm")
                    || mobId.equals("alexsmobs:endergrade")
                    || mobId.equals("alexsmobs:straddler")) {
                // TELEPORT was already granted to these three ids by the teleport list above; the
                // set is unchanged for them.
                scanned.add(MorphAbility.FLY);
                scanned.add(MorphAbility.FIRE_IMMUNE);
                scanned.add(MorphAbility.TELEPORT);
            }

            // Water breathing + Poison + Swim (Comb Jelly)
            if (mobId.equals("alexsmobs:jellyfish")
                    || mobId.equals("alexsmobs:comb_jelly")) {
                // SWIM and WATER_BREATHING repeat what the lists above gave these ids.
                scanned.add(MorphAbility.SWIM);
                scanned.add(MorphAbility.WATER_BREATHING);
                // POISON_ATTACK for these two ids comes only from this block, because neither
                // appears in the alexsmobs poison list.
                scanned.add(MorphAbility.POISON_ATTACK);
            }

            // Fly + Water Breathing + Swim (Flying Fish)
            if (mobId.equals("alexsmobs:flying_fish")
                    || mobId.equals("alexsmobs:seagull")
                    || mobId.equals("alexsmobs:frigatebird")) {
                // This FLY is added after the alexsmobs slow-fall check has run; these ids still
                // get SLOW_FALL because that check also lists them by name or finds their earlier
                // FLY.
                scanned.add(MorphAbility.FLY);
                scanned.add(MorphAbility.WATER_BREATHING);
                // SWIM for seagull and frigatebird comes only from here, since the alexsmobs swim
                // list names only flying_fish among these three.
                scanned.add(MorphAbility.SWIM);
            }

            // Climb + Night Vision + Fall Resistance (Tree dwellers)
            if (mobId.equals("alexsmobs:raccoon")
                    || mobId.equals("alexsmobs:capuchin_monkey")
                    || mobId.equals("alexsmobs:marmoset")
                    || mobId.equals("alexsmobs:sugar_glider")) {
                scanned.add(MorphAbility.CLIMB);
                // NIGHT_VISION reaches capuchin_monkey, marmoset and sugar_glider only through
                // this block; the night-vision list above names raccoon alone of these four.
                scanned.add(MorphAbility.NIGHT_VISION);
                scanned.add(MorphAbility.FALL_RESISTANCE);
            }

            // Poison Attack + Fly (Tarantula Hawk)
            if (mobId.equals("alexsmobs:tarantula_hawk")) {
                // This poison add repeats the poison list above for this id.
                scanned.add(MorphAbility.POISON_ATTACK);
                // This is the only place tarantula_hawk gets FLY, and it runs after the slow-fall
                // check, so this FLY does not produce SLOW_FALL.
                scanned.add(MorphAbility.FLY);
            }

            // Throw Potion (Skunk)
            if (mobId.equals("alexsmobs:skunk")) {
                // The throw-potion list above already holds skunk, so the set is unchanged.
                scanned.add(MorphAbility.THROW_POTION);
            }

            // Throw Potion + Slow Fall (Banana Slug)
            if (mobId.equals("alexsmobs:banana_slug")) {
                // SLOW_FALL is added here directly because banana_slug is in neither the FLY list
                // nor the slow-fall list.
                scanned.add(MorphAbility.THROW_POTION);
                scanned.add(MorphAbility.SLOW_FALL);
            }

            // Fly + Explode + Poison (Mosquito variants)
            if (mobId.equals("alexsmobs:crimson_mosquito")
                    || mobId.equals("alexsmobs:warped_mosco")) {
                // Both ids get FLY here, after the slow-fall check, so they end up without
                // SLOW_FALL. Their POISON_ATTACK and EXPLODE repeat the lists above.
                scanned.add(MorphAbility.FLY);
                scanned.add(MorphAbility.POISON_ATTACK);
                scanned.add(MorphAbility.EXPLODE);
            }
        }

        // --- Alex's Caves entity IDs ---
        if (mobId.startsWith("alexscaves:")) {
            // Deep One variants - aquatic mobs
            if (mobId.equals("alexscaves:deep_one")
                    || mobId.equals("alexscaves:deep_one_knight")
                    || mobId.equals("alexscaves:deep_one_mage")) {
                // The three ids share one block; any other id in this namespace receives nothing
                // from it.
                scanned.add(MorphAbility.WATER_BREATHING);
                scanned.add(MorphAbility.SWIM);
            }
            // Gammaroach - light-emitting insect
            if (mobId.equals("alexscaves:gammaroach")) {
                // LIGHT_EMITTER is the only ability this id receives from this branch.
                scanned.add(MorphAbility.LIGHT_EMITTER);
            }
        }

        // --- Mowzie's Mobs entity IDs ---
        // Lantern - floating light mob
        if (mobId.equals("mowziesmobs:lantern")) {
            // A single exact id match needs no namespace prefix guard; HOVER is granted nowhere
            // else in this method.
            scanned.add(MorphAbility.HOVER);
            scanned.add(MorphAbility.SLOW_FALL);
        }
        
        // --- Mutant Monsters entity IDs ---
        if (mobId.equals("mutantmonsters:creeper_minion")) {
            // Like the id below, this is a standalone exact match that adds one ability.
            scanned.add(MorphAbility.EXPLODE);
        }
        if (mobId.equals("mutantmonsters:endersoul_clone")) {
            // TELEPORT here is independent of the type-based and alexsmobs teleport rules.
            scanned.add(MorphAbility.TELEPORT);
        }
        
        // --- Ice and Fire entity IDs ---
        if (mobId.startsWith("iceandfire:")) {
            // Flying dragons and beasts
            if (mobId.equals("iceandfire:stymphalian_bird")
                    || mobId.equals("iceandfire:fire_dragon")
                    || mobId.equals("iceandfire:ice_dragon")
                    || mobId.equals("iceandfire:lightning_dragon")
                    || mobId.equals("iceandfire:hippogryph")
                    || mobId.equals("iceandfire:amphithere")
                    || mobId.equals("iceandfire:pixie")) scanned.add(MorphAbility.FLY);
            
            // Slow fall for certain flying mobs
            if (mobId.equals("iceandfire:stymphalian_bird")
                    || mobId.equals("iceandfire:amphithere")
                    || mobId.equals("iceandfire:pixie")
                    || mobId.equals("iceandfire:ghost")) scanned.add(MorphAbility.SLOW_FALL);
            
            // Ghost - can fly
            if (mobId.equals("iceandfire:ghost")) {
                // The ghost gets FLY after the list above; its SLOW_FALL comes from the explicit
                // list, since no FLY-based slow-fall check runs for this namespace.
                scanned.add(MorphAbility.FLY);
            }
            
            // Sea serpent - aquatic dragon
            if (mobId.equals("iceandfire:sea_serpent")) {
                // Each of the three aquatic ids in this branch has its own identical block
                // granting WATER_BREATHING and SWIM.
                scanned.add(MorphAbility.WATER_BREATHING);
                scanned.add(MorphAbility.SWIM);
            }
            
            // Siren - aquatic human-like
            if (mobId.equals("iceandfire:siren")) {
                scanned.add(MorphAbility.WATER_BREATHING);
                scanned.add(MorphAbility.SWIM);
            }
            
            // Hippocampus - water horse
            if (mobId.equals("iceandfire:hippocampus")) {
                scanned.add(MorphAbility.WATER_BREATHING);
                scanned.add(MorphAbility.SWIM);
            }
        }

        // The set is wrapped only after every stage has run, and the local EnumSet is not kept
        // anywhere else, so callers receive a read-only view; add or remove on it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableSet(scanned);
    }

    /**
     * Returns true if the entity's class or one of its superclasses declares a field named
     * {@code FLYING} of type {@link EntityDataAccessor}. The result is cached per exact class,
     * so there is no per-instance reflection on the hot path.
     */
    private static boolean hasFlyingAccessor(LivingEntity living) {
        // The cache key is the runtime class, so each subclass gets its own entry even when the
        // field lives on a shared parent. computeIfAbsent on ConcurrentHashMap runs the resolver
        // at most once per key even under concurrent calls, and because the resolver never throws
        // and returns a non-null Boolean, every class is stored after its first lookup.
        return FLYING_ACCESSOR_CACHE.computeIfAbsent(
                living.getClass(),
                MorphAbility::resolveFlyingField
        );
    }

    /**
     * Walks from the exact class up its superclass chain and reports whether any level declares a
     * field named FLYING whose declared type is exactly EntityDataAccessor.
     */
    private static boolean resolveFlyingField(Class<?> entityClass) {
        // The walk stops at Object or at a null superclass, so Object itself is never searched.
        // For example, a subclass without the field whose parent declares it fails on the first
        // pass and succeeds on the second.
        for (Class<?> k = entityClass; k != null && k != Object.class; k = k.getSuperclass()) {
            try {
                // getDeclaredField sees only fields declared on k itself, including private ones,
                // which is why the loop climbs the hierarchy instead of relying on inherited
                // lookup.
                Field f = k.getDeclaredField("FLYING");
                // The type is compared by class identity, so a FLYING field of any other type,
                // including a subtype, does not count, and the search continues upward.
                if (f.getType() == EntityDataAccessor.class) return true;
            } catch (Throwable ignored) {
                // field not declared on this class; continue through superclasses
            }
        }
        // Reached only when no class in the chain below Object declares a matching field; this
        // false is cached just like a true.
        return false;
    }

    /**
     * Discards the entity if it is not null.
     */
    static void discardQuietly(Entity entity) {
        // A null entity returns immediately, making the call a no-op instead of a
        // NullPointerException.
        if (entity == null) return;
        // m_146870_ is invoked once on the given entity with no further checks on its state.
        entity.m_146870_();
    }
}
