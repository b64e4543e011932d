package morph;

import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

import org.slf4j.Logger;

/**
 * Common config (config/morphosof-common.toml). Sections: [general], [carry], [enderman],
 * [sculptor] and [compat]. Readers fall back to their own defaults while it is not loaded.
 */
public final class Config {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final ForgeConfigSpec.Builder B = new ForgeConfigSpec.Builder().push("general");

    // --- [general] morphing, death and relog ---
    private static final ForgeConfigSpec.ConfigValue<String> MORPH_MODE = B.comment("classic (attributes + abilities), disguise (abilities only) or command (neither)").define("morphMode", "classic");
    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> DISABLED_MOBS = B.comment("Entity ids that can never be morphed into or unlocked").defineList("disabledMobs", List.of(), Config::isString);
    public static final ForgeConfigSpec.BooleanValue KEEP_MORPH_ON_RELOG = B.comment("Keep the current morph across logout/login").define("keepMorphOnRelog", true);
    public static final ForgeConfigSpec.BooleanValue KEEP_MORPH_ON_DEATH = B.comment("Keep the current morph after death").define("keepMorphOnDeath", false);
    public static final ForgeConfigSpec.BooleanValue CLEAR_MORPH_ON_DEATH = B.comment("Always clear the current morph on death (wins over keepMorphOnDeath)").define("clearMorphOnDeath", false);
    public static final ForgeConfigSpec.BooleanValue LOSE_MORPHS_ON_DEATH = B.comment("Lose every unlocked morph on death").define("loseMorphsOnDeath", false);
    public static final ForgeConfigSpec.BooleanValue KEEP_FAVORITES_ON_DEATH = B.comment("Keep favorites when loseMorphsOnDeath wipes the unlocks").define("keepFavoritesOnDeath", true);
    public static final ForgeConfigSpec.BooleanValue LOSE_BIOMASS_ON_DEATH = B.comment("Reset biomass and upgrades on death").define("loseBiomassOnDeath", false);
    // --- [general] shifter gate ---
    public static final ForgeConfigSpec.BooleanValue SHIFTER_ONLY = B.comment("Only shifters may morph").define("shifterOnly", false);
    public static final ForgeConfigSpec.BooleanValue SHIFTER_RANDOM_ON_JOIN = B.comment("Roll the shifter flag once for undecided players on join").define("shifterRandomOnJoin", true);
    public static final ForgeConfigSpec.DoubleValue SHIFTER_RANDOM_CHANCE = B.comment("Chance of becoming a shifter on that roll").defineInRange("shifterRandomChance", 0.25, 0.0, 1.0);
    // --- [general] biomass ---
    public static final ForgeConfigSpec.DoubleValue BIOMASS_MULTIPLIER = B.comment("Multiplier on biomass gained per kill").defineInRange("biomassMultiplier", 1.0, 0.0, 100.0);
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> BIOMASS_BASE_VALUES = B.comment("Base biomass per kill, entries \"<entity id>:<value>\" (default 1.0)").defineList("biomassBaseValues", List.of(), Config::isString);
    public static final ForgeConfigSpec.DoubleValue BIOMASS_CAPACITY_COST = B.comment("Biomass cost of a capacity upgrade").defineInRange("biomassCapacityCost", 50.0, 0.0, 100000.0);
    public static final ForgeConfigSpec.DoubleValue BIOMASS_ABSORPTION_COST = B.comment("Biomass cost of an absorption upgrade").defineInRange("biomassAbsorptionCost", 75.0, 0.0, 100000.0);
    public static final ForgeConfigSpec.DoubleValue BIOMASS_REGEN_COST = B.comment("Biomass cost of a regeneration upgrade").defineInRange("biomassRegenCost", 100.0, 0.0, 100000.0);
    // --- [general] morph body, traits and mob relations ---
    public static final ForgeConfigSpec.BooleanValue HOSTILE_MODE = B.comment("Hostile mobs ignore players morphed into hostile mobs").define("hostileMode", true);
    public static final ForgeConfigSpec.BooleanValue BIG_MORPH_REACH = B.comment("Large morphs get a longer reach by size").define("bigMorphReach", true);
    public static final ForgeConfigSpec.BooleanValue EYE_ON_HEAD = B.comment("Move the eye point forward onto a dragon's head").define("eyeOnHead", true);
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ATTACK_SPEED_OVERRIDES = B.comment("Attack speed overrides, merged with the built-in ones").defineList("attackSpeedOverrides", List.of(), Config::isString);
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> FIRE_IMMUNE_EXTRA = B.comment("Entity ids that are also fire immune as morphs").defineList("fireImmuneExtra", List.of(), Config::isString);
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> FIRE_IMMUNE_NEVER = B.comment("Entity ids that are never fire immune as morphs").defineList("fireImmuneNever", List.of(), Config::isString);
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> INNATE_TRAITS = B.comment("Extra innate traits per morph (InnateTraits format)").defineList("innateTraits", List.of(), Config::isString);
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> INNATE_TRAITS_NEVER = B.comment("Innate traits removed per morph (InnateTraits format)").defineList("innateTraitsNever", List.of(), Config::isString);
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> WEB_WALK_EXTRA = B.comment("Entity ids that also walk through cobwebs").defineList("webWalkExtra", List.of(), Config::isString);
    public static final ForgeConfigSpec.BooleanValue MOUNT_MORPH = B.comment("Players may ride other players' mountable morphs").define("mountMorph", true);
    public static final ForgeConfigSpec.BooleanValue MOUNT_RIDEABLE = B.comment("Morphed players may ride rideable mobs").define("mountRideable", true);
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> MOUNT_EXTRA_RIDEABLE = B.comment("Extra entity ids that count as rideable").defineList("mountExtraRideable", List.of(), Config::isString);
    public static final ForgeConfigSpec.BooleanValue LANTERN_HOVER = B.comment("Hovering morphs float in the air").define("lanternHover", true);
    public static final ForgeConfigSpec.DoubleValue LANTERN_HOVER_RISE = B.comment("Hover rise per tick while jump is held").defineInRange("lanternHoverRise", 0.08, 0.0, 1.0);
    public static final ForgeConfigSpec.DoubleValue LANTERN_HOVER_DESCEND = B.comment("Hover sink per tick while sneaking").defineInRange("lanternHoverDescend", 0.06, 0.0, 1.0);
    public static final ForgeConfigSpec.DoubleValue LANTERN_HOVER_CAP = B.comment("Hover vertical speed cap").defineInRange("lanternHoverCap", 0.3, 0.0, 2.0);
    public static final ForgeConfigSpec.DoubleValue LAVA_WALKER_LAND_SPEED_MULT = B.comment("Lava walker speed on land").defineInRange("lavaWalkerLandSpeedMult", 0.5, 0.0, 4.0);
    public static final ForgeConfigSpec.DoubleValue LAVA_WALKER_LAVA_SPEED_MULT = B.comment("Lava walker speed in lava").defineInRange("lavaWalkerLavaSpeedMult", 1.25, 0.0, 4.0);
    public static final ForgeConfigSpec.DoubleValue LAVA_WALKER_SPEED_SCALE = B.comment("Overall lava walker speed scale").defineInRange("lavaWalkerSpeedScale", 0.8, 0.0, 4.0);
    public static final ForgeConfigSpec.BooleanValue LAVA_WALKER_SURFACE_CONTROL = B.comment("Lava walkers stay on the lava surface").define("lavaWalkerSurfaceControl", true);
    public static final ForgeConfigSpec.BooleanValue LAVA_WALKER_DEBUG = B.comment("Log lava walker state changes").define("lavaWalkerDebug", false);
    // --- [general] client: HUD, menu, camera, transformation, sounds ---
    public static final ForgeConfigSpec.BooleanValue SHOW_KEYBIND_HINTS = B.comment("Show the key hint panel (toggled in game by the hints key)").define("showKeybindHints", true);
    public static final ForgeConfigSpec.BooleanValue ABILITY_HUD = B.comment("Show the ability panel").define("abilityHud", true);
    public static final ForgeConfigSpec.BooleanValue SHOWCASE_ENABLED = B.comment("Allow the client showcase mode (/morphadmin showcase)").define("showcaseMode", false);
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> MENU_SCALE = B.comment("Menu preview scale, entries \"key=factor\"").defineList("menuScale", List.of(), Config::isString);
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> MENU_ALPHA_BOOST = B.comment("Menu preview alpha boost, entries \"id=factor\" (factor > 1)").defineList("menuAlphaBoost", List.of(), Config::isString);
    public static final ForgeConfigSpec.BooleanValue MENU_RENDER_DEBUG = B.comment("Log menu preview render diagnostics").define("menuRenderDebug", false);
    public static final ForgeConfigSpec.BooleanValue MORPH_NECK = B.comment("Turn the morph's head toward the view").define("morphNeck", true);
    public static final ForgeConfigSpec.IntValue MORPH_NECK_LIMIT_DEG = B.comment("Neck turn limit in degrees").defineInRange("morphNeckLimitDeg", 75, 5, 180);
    public static final ForgeConfigSpec.DoubleValue THIRD_PERSON_DISTANCE_SCALE = B.comment("Master scale of the morph third-person camera distance").defineInRange("thirdPersonDistanceScale", 1.0, 0.1, 10.0);
    public static final ForgeConfigSpec.DoubleValue THIRD_PERSON_MAX_SCALE = B.comment("Upper bound of the third-person distance scale").defineInRange("thirdPersonMaxScale", 3.0, 1.0, 10.0);
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> THIRD_PERSON_DISTANCE_OVERRIDES = B.comment("Third-person distance overrides (MorphCameraProfile format)").defineList("thirdPersonDistanceOverrides", List.of(), Config::isString);
    public static final ForgeConfigSpec.BooleanValue THIRD_PERSON_DEBUG = B.comment("Report camera distances at server start").define("thirdPersonDebug", false);
    public static final ForgeConfigSpec.DoubleValue TRANSFORM_DURATION_MULT = B.comment("Transformation duration multiplier (result 8..80 ticks)").defineInRange("transformDurationMult", 1.0, 0.1, 4.0);
    public static final ForgeConfigSpec.DoubleValue TRANSFORM_PARTICLE_DENSITY = B.comment("Transformation particle density (0 = none)").defineInRange("transformParticleDensity", 1.0, 0.0, 4.0);
    public static final ForgeConfigSpec.DoubleValue TRANSFORM_SOUND_VOLUME = B.comment("Transformation sound volume (0 = silent)").defineInRange("transformSoundVolume", 1.0, 0.0, 2.0);
    public static final ForgeConfigSpec.BooleanValue AMBIENT_SOUND_LOOP = B.comment("Play the morph's ambient sound").define("ambientSoundLoop", true);
    public static final ForgeConfigSpec.BooleanValue HURT_SOUNDS = B.comment("Play the morph's hurt sound").define("hurtSounds", true);
    public static final ForgeConfigSpec.IntValue HURT_SOUND_MIN_INTERVAL_TICKS = B.comment("Minimum ticks between hurt sounds from continuous damage (0 = no limit)").defineInRange("hurtSoundMinIntervalTicks", 10, 0, 200);
    public static final ForgeConfigSpec.BooleanValue STEP_SOUNDS = B.comment("Play the morph's step sounds").define("stepSounds", true);
    public static final ForgeConfigSpec.DoubleValue STEP_SOUND_MAX_VOLUME = B.comment("Step sound volume cap").defineInRange("stepSoundMaxVolume", 1.0, 0.0, 2.0);
    public static final ForgeConfigSpec.BooleanValue SOUND_DEBUG = B.comment("Audit step and hurt sounds at server start").define("soundDebug", false);
    public static final ForgeConfigSpec.BooleanValue WEB_DEBUG = B.comment("Report cobweb decisions at server start").define("webDebug", false);
    public static final ForgeConfigSpec.BooleanValue HITBOX_DEBUG = B.comment("Report morph hitboxes at server start").define("hitboxDebug", false);

    static { B.pop().push("carry"); }
    // --- [carry] claw / mouth grab ---
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> EXTRA_GRAB_MOBS = B.comment("Extra entity ids that may grab and carry").defineList("extraGrabMobs", List.of(), Config::isString);
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> CARRY_GRIP = B.comment("Grip per carrier, entries \"entity_id=GRIP\"").defineList("carryGrip", List.of(), Config::isString);
    public static final ForgeConfigSpec.BooleanValue CARRY_HOLD_IN_HAND = B.comment("Hold the carried mob in front (gravity gun) instead of below").define("carryHoldInHand", true);
    public static final ForgeConfigSpec.BooleanValue CARRY_SINGLE_TARGET = B.comment("Carry at most one mob").define("carrySingleTarget", true);
    public static final ForgeConfigSpec.IntValue CARRY_CAPACITY_BASE = B.comment("Mobs a carrier can hold").defineInRange("carryCapacityBase", 1, 1, 16);
    public static final ForgeConfigSpec.IntValue CARRY_CAPACITY_ADULT_BONUS = B.comment("Extra mobs an adult dragon can hold").defineInRange("carryCapacityAdultBonus", 2, 0, 16);
    public static final ForgeConfigSpec.DoubleValue CARRY_CAPACITY_ADULT_AGE = B.comment("Dragon age factor that counts as adult").defineInRange("carryCapacityAdultAge", 1.0, 0.36, 1.0);
    public static final ForgeConfigSpec.DoubleValue CARRY_MAX_SIZE_RATIO = B.comment("Largest carried size relative to the carrier").defineInRange("carryMaxSizeRatio", 1.5, 0.1, 10.0);
    public static final ForgeConfigSpec.IntValue CARRY_GRAB_GRACE_TICKS = B.comment("Ticks after a grab before a right click drops").defineInRange("carryGrabGraceTicks", 10, 0, 200);
    public static final ForgeConfigSpec.DoubleValue CARRY_GRAB_MAX_DISTANCE = B.comment("Grab range").defineInRange("carryGrabMaxDistance", 3.5, 0.5, 16.0);
    public static final ForgeConfigSpec.DoubleValue CARRY_GRAB_RANGE_PER_ENTITY = B.comment("Grab range lost per carried mob").defineInRange("carryGrabRangePerEntity", 0.7, 0.0, 4.0);
    public static final ForgeConfigSpec.DoubleValue CARRY_GRAB_RANGE_MIN = B.comment("Smallest grab range").defineInRange("carryGrabRangeMin", 1.5, 0.5, 16.0);
    public static final ForgeConfigSpec.BooleanValue CARRY_GRAB_SIZE_SCALE = B.comment("Scale the grab range with the carrier's size").define("carryGrabSizeScale", true);
    public static final ForgeConfigSpec.DoubleValue CARRY_SLOW_PER_ENTITY = B.comment("Speed lost per carried mob").defineInRange("carrySlowPerEntity", 0.12, 0.0, 1.0);
    public static final ForgeConfigSpec.DoubleValue CARRY_SLOW_FLOOR = B.comment("Lowest speed factor while carrying").defineInRange("carrySlowFloor", 0.5, 0.0, 1.0);
    public static final ForgeConfigSpec.DoubleValue CARRY_PUNCH_DAMAGE = B.comment("Damage of a left click on a carried mob").defineInRange("carryPunchDamage", 4.0, 0.0, 100.0);
    public static final ForgeConfigSpec.IntValue CARRY_SHAKE_INTERVAL = B.comment("Ticks between shake damage").defineInRange("carryShakeInterval", 40, 1, 1200);
    public static final ForgeConfigSpec.DoubleValue CARRY_SHAKE_DAMAGE = B.comment("Shake damage to carried mobs (0 = none)").defineInRange("carryShakeDamage", 1.0, 0.0, 100.0);
    public static final ForgeConfigSpec.IntValue CARRY_SHAKE_PARTICLES = B.comment("Particles per shake (0 = none)").defineInRange("carryShakeParticles", 2, 0, 32);
    public static final ForgeConfigSpec.IntValue CARRY_STRUGGLE_INTERVAL = B.comment("Ticks between struggles of a carried mob").defineInRange("carryStruggleInterval", 60, 20, 1200);
    public static final ForgeConfigSpec.DoubleValue CARRY_SWAY_INTENSITY = B.comment("Sway of carried mobs").defineInRange("carrySwayIntensity", 1.0, 0.0, 4.0);
    public static final ForgeConfigSpec.DoubleValue CARRY_LAG_INTENSITY = B.comment("Trailing lag of carried mobs").defineInRange("carryLagIntensity", 1.0, 0.0, 4.0);
    public static final ForgeConfigSpec.DoubleValue CARRY_MOUTH_DISTANCE = B.comment("Mouth hold distance (0.4..1.6)").defineInRange("carryMouthDistance", 1.0, 0.4, 1.6);
    public static final ForgeConfigSpec.DoubleValue CARRY_MOUTH_FLIGHT_STRETCH = B.comment("Mouth hold stretch in flight (0..1)").defineInRange("carryMouthFlightStretch", 0.25, 0.0, 1.0);
    public static final ForgeConfigSpec.BooleanValue CARRY_GRAB_ANIMATIONS = B.comment("Play grab animations on the morph").define("carryGrabAnimations", true);
    public static final ForgeConfigSpec.BooleanValue CARRY_GRAB_SOUNDS = B.comment("Play grab and drop sounds").define("carryGrabSounds", true);
    public static final ForgeConfigSpec.DoubleValue CARRY_GRAB_SOUND_VOLUME = B.comment("Grab sound volume").defineInRange("carryGrabSoundVolume", 1.0, 0.0, 2.0);
    public static final ForgeConfigSpec.BooleanValue CARRY_ROAR_SOUNDS = B.comment("Dragons roar when grabbing").define("carryRoarSounds", true);
    public static final ForgeConfigSpec.BooleanValue CARRY_WING_SOUNDS = B.comment("Eagle carriers flap while flying").define("carryWingSounds", true);
    public static final ForgeConfigSpec.BooleanValue CARRY_GRAB_DEBUG = B.comment("Test grab rules at server start and log mouth geometry").define("carryGrabDebug", false);

    static { B.pop().push("enderman"); }
    // --- [enderman] water and rain teleports ---
    public static final ForgeConfigSpec.DoubleValue ENDERMAN_WATER_DAMAGE = B.comment("Water damage to enderman morphs").defineInRange("endermanWaterDamage", 1.0, 0.0, 20.0);
    public static final ForgeConfigSpec.IntValue ENDERMAN_WATER_TELEPORT_INTERVAL = B.comment("Ticks between teleports out of water").defineInRange("endermanWaterTeleportInterval", 20, 1, 1200);
    public static final ForgeConfigSpec.IntValue ENDERMAN_WATER_RETRY_INTERVAL = B.comment("Ticks before retrying a failed water teleport").defineInRange("endermanWaterRetryInterval", 3, 1, 1200);
    public static final ForgeConfigSpec.IntValue ENDERMAN_WATER_SEARCH_RINGS = B.comment("Search rings for a dry spot (1..4)").defineInRange("endermanWaterSearchRings", 4, 1, 4);
    public static final ForgeConfigSpec.BooleanValue ENDERMAN_RAIN_TELEPORT = B.comment("Enderman morphs teleport away from rain").define("endermanRainTeleport", true);
    public static final ForgeConfigSpec.IntValue ENDERMAN_RAIN_TELEPORT_INTERVAL = B.comment("Ticks between rain teleports").defineInRange("endermanRainTeleportInterval", 24, 1, 1200);
    public static final ForgeConfigSpec.IntValue ENDERMAN_RAIN_RETRY_INTERVAL = B.comment("Ticks before retrying a failed rain teleport").defineInRange("endermanRainRetryInterval", 12, 1, 1200);
    public static final ForgeConfigSpec.IntValue ENDERMAN_RAIN_TELEPORT_MIN_DISTANCE = B.comment("Shortest rain teleport").defineInRange("endermanRainTeleportMinDistance", 12, 2, 128);
    public static final ForgeConfigSpec.IntValue ENDERMAN_RAIN_TELEPORT_MAX_DISTANCE = B.comment("Longest rain teleport").defineInRange("endermanRainTeleportMaxDistance", 32, 3, 256);
    public static final ForgeConfigSpec.IntValue ENDERMAN_RAIN_MAX_CHAIN = B.comment("Most rain teleports in a row").defineInRange("endermanRainMaxChain", 6, 1, 64);
    public static final ForgeConfigSpec.BooleanValue ENDERMAN_RAIN_ANY_BIOME = B.comment("Rain counts in every biome under open sky").define("endermanRainAnyBiome", false);
    public static final ForgeConfigSpec.BooleanValue ENDERMAN_AUTO_TELEPORT_CREATIVE = B.comment("Auto teleports also in creative").define("endermanAutoTeleportCreative", false);

    static { B.pop().push("sculptor"); }
    // --- [sculptor] Mowzie's Sculptor geomancy and trial ---
    public static final ForgeConfigSpec.BooleanValue SCULPTOR_GEOMANCY = B.comment("Sculptor morph geomancy abilities").define("sculptorGeomancy", true);
    public static final ForgeConfigSpec.IntValue SCULPTOR_GEOMANCY_EFFECT_TICKS = B.comment("Geomancy effect duration in ticks").defineInRange("sculptorGeomancyEffectTicks", 80, 20, 1200);
    public static final ForgeConfigSpec.IntValue SCULPTOR_GUARD_COOLDOWN_SECONDS = B.comment("Guard cooldown in seconds").defineInRange("sculptorGuardCooldownSeconds", 60, 1, 3600);
    public static final ForgeConfigSpec.IntValue SCULPTOR_REPRESS_GUARD_TICKS = B.comment("Ticks a re-press is ignored after the guard").defineInRange("sculptorRepressGuardTicks", 5, 0, 100);
    public static final ForgeConfigSpec.IntValue SCULPTOR_BOULDER_RELEASE_TICKS = B.comment("Ticks before a held boulder is released").defineInRange("sculptorBoulderReleaseTicks", 20, 1, 1200);
    public static final ForgeConfigSpec.BooleanValue SCULPTOR_USE_RELEASE_RELAY = B.comment("Relay the use-key release to the server").define("sculptorUseReleaseRelay", true);
    public static final ForgeConfigSpec.BooleanValue SCULPTOR_TUNNEL_HOLD = B.comment("Hold the Sculptor still in tunnels").define("sculptorTunnelHold", true);
    public static final ForgeConfigSpec.IntValue SCULPTOR_TUNNEL_HOLD_TICKS = B.comment("Tunnel hold grace ticks").defineInRange("sculptorTunnelHoldTicks", 60, 1, 1200);
    public static final ForgeConfigSpec.BooleanValue SCULPTOR_TRIAL_PLATFORMS = B.comment("Build trial platforms").define("sculptorTrialPlatforms", true);
    public static final ForgeConfigSpec.IntValue SCULPTOR_TRIAL_PLATFORM_COUNT = B.comment("Trial platform count").defineInRange("sculptorTrialPlatformCount", 60, 1, 500);
    public static final ForgeConfigSpec.DoubleValue SCULPTOR_TRIAL_PLATFORM_RADIUS = B.comment("Trial platform radius").defineInRange("sculptorTrialPlatformRadius", 2.2, 1.0, 16.0);
    public static final ForgeConfigSpec.DoubleValue SCULPTOR_TRIAL_PLATFORM_STEP = B.comment("Height step between trial platforms").defineInRange("sculptorTrialPlatformStep", 1.0, 0.5, 8.0);
    public static final ForgeConfigSpec.IntValue SCULPTOR_TRIAL_GROUND_RANGE = B.comment("Trial ground range").defineInRange("sculptorTrialGroundRange", 12, 2, 128);
    public static final ForgeConfigSpec.IntValue SCULPTOR_TRIAL_HEIGHT = B.comment("Trial height limit (0 = unlimited)").defineInRange("sculptorTrialHeight", 60, 0, 512);
    public static final ForgeConfigSpec.DoubleValue SCULPTOR_TRIAL_LEAVE_RADIUS = B.comment("Distance that ends the trial").defineInRange("sculptorTrialLeaveRadius", 12.0, 2.0, 128.0);
    public static final ForgeConfigSpec.DoubleValue SCULPTOR_TRIAL_DROP_BLOCKS = B.comment("Fall distance that fails the trial").defineInRange("sculptorTrialDropBlocks", 4.0, 1.0, 64.0);
    public static final ForgeConfigSpec.IntValue SCULPTOR_TRIAL_MAX_SECONDS = B.comment("Trial time limit in seconds (0 = none)").defineInRange("sculptorTrialMaxSeconds", 0, 0, 3600);
    public static final ForgeConfigSpec.BooleanValue SCULPTOR_TRIAL_PROJECTILE_IMMUNITY = B.comment("Projectile immunity during the trial").define("sculptorTrialProjectileImmunity", true);
    public static final ForgeConfigSpec.BooleanValue SCULPTOR_TRIAL_FINISH_ON_LEFT_CLICK = B.comment("A left click finishes the trial").define("sculptorTrialFinishOnLeftClick", true);
    public static final ForgeConfigSpec.BooleanValue SCULPTOR_GEOMANCY_DEBUG = B.comment("Geomancy debug log and server-start probe").define("sculptorGeomancyDebug", false);

    static { B.pop().push("compat"); }
    // --- [compat] other mods ---
    public static final ForgeConfigSpec.BooleanValue MODDED_OWN_SOUNDS = B.comment("Modded morphs use their own sounds").define("moddedOwnSounds", true);
    public static final ForgeConfigSpec.BooleanValue MODDED_ANIMATION_CLIPS = B.comment("Play clips from modded animation files").define("moddedAnimationClips", true);
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> EXTRA_EXPLODER_MOBS = B.comment("Extra entity ids with the creeper explosion ability").defineList("extraExploderMobs", List.of(), Config::isString);
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> RENDER_SCALE_NBT = B.comment("Render scale from NBT, entries \"modid:entity=NbtKey:float\"").defineList("renderScaleNbt", List.of(), Config::isString);
    public static final ForgeConfigSpec.BooleanValue RENDER_SCALE_DEBUG = B.comment("Check renderScaleNbt rules at server start").define("renderScaleDebug", false);
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ROOTED_MORPHS = B.comment("Morph ids that cannot walk").defineList("rootedMorphs", List.of(), Config::isString);
    public static final ForgeConfigSpec.BooleanValue MOWZIE_LEG_REST_HOLD = B.comment("Hold Mowzie legs at rest").define("mowzieLegRestHold", true);
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> MOWZIE_BODY_HOLD_MORPHS = B.comment("Mowzie morph ids whose body is also held").defineList("mowzieBodyHoldMorphs", List.of(), Config::isString);
    public static final ForgeConfigSpec.BooleanValue MOWZIE_WALK_DEBUG = B.comment("Report Mowzie walk fields at server start").define("mowzieWalkDebug", false);
    public static final ForgeConfigSpec.BooleanValue FROSTMAW_GROUND_QUAKE = B.comment("Frostmaw morph ground quake").define("frostmawGroundQuake", true);
    public static final ForgeConfigSpec.BooleanValue FERROUS_REAR_ARMOR = B.comment("Ferrous Wroughtnaut morph blocks hits from behind").define("ferrousRearArmor", false);
    public static final ForgeConfigSpec.IntValue FERROUS_REAR_ARMOR_WINDOW_TICKS = B.comment("Ticks after an attack with the rear armor open (0 = off)").defineInRange("ferrousRearArmorWindowTicks", 20, 0, 200);
    public static final ForgeConfigSpec.BooleanValue MUTANT_MORPH_ABILITIES = B.comment("Mutant Monsters morph abilities").define("mutantMorphAbilities", true);
    public static final ForgeConfigSpec.BooleanValue MUTANT_QUAKE_TERRAIN = B.comment("Mutant quakes break terrain").define("mutantQuakeTerrain", false);
    public static final ForgeConfigSpec.IntValue MUTANT_ZOMBIE_REVIVES = B.comment("Revives of a mutant zombie morph").defineInRange("mutantZombieRevives", 3, 0, 16);
    public static final ForgeConfigSpec.BooleanValue COBBLEMON_SPECIES_SKILLS = B.comment("Cobblemon species skills").define("cobblemonSpeciesSkills", true);
    public static final ForgeConfigSpec.BooleanValue MCA_LIFT_RELATIVE_BLOCK = B.comment("Lift the MCA relative block").define("mcaLiftRelativeBlock", false);
    public static final ForgeConfigSpec.BooleanValue MCA_IDENTITY_DEBUG = B.comment("Log MCA identity scopes").define("mcaIdentityDebug", false);
    public static final ForgeConfigSpec.BooleanValue SIREN_ANGRY_FORM = B.comment("Sirens show their angry form while attacking").define("sirenAngryForm", true);
    public static final ForgeConfigSpec.BooleanValue AC_BEAM_SUPPRESS_ATTACK_ANIM = B.comment("No attack animation while an Alex's Caves beam is active").define("acBeamSuppressAttackAnim", true);
    public static final ForgeConfigSpec.BooleanValue SC_OWNER_DEBUG = B.comment("Check the SecurityCraft Owner API at server start").define("scOwnerDebug", false);

    public static final ForgeConfigSpec SPEC = B.pop().build();

    private Config() {}

    private static boolean isString(Object o) {
        return o instanceof String;
    }

    public static MorphMode getCurrentMode() {
        try { return MorphMode.fromString(MORPH_MODE.get()); }
        catch (Throwable ignored) { return MorphMode.CLASSIC; }
    }

    public static boolean isMobDisabled(String fullMobId) {
        try { return fullMobId != null && DISABLED_MOBS.get().contains(fullMobId); }
        catch (Throwable ignored) { return false; }
    }

    /** Writes values changed with set(..) back to the config file. */
    public static void save() {
        try { SPEC.save(); }
        catch (Throwable t) { LOGGER.warn("[Morph] config could not be saved: {}", t.toString()); }
    }
}
