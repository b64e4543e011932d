package morph.handler;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Pure mutant morph rules. */
public final class MutantMorphPolicy {

    public static final String ZOMBIE = "mutant_zombie";
    public static final String CREEPER = "mutant_creeper";
    public static final String SKELETON = "mutant_skeleton";
    public static final String ENDERMAN = "mutant_enderman";
    public static final String SPIDER_PIG = "spider_pig";
    public static final String SNOW_GOLEM = "mutant_snow_golem";
    /** Vanilla Snow Golem morph path. */
    public static final String VANILLA_SNOW_GOLEM = "snow_golem";

    /**
     * The vanilla snow golem is left out, so isMutant rejects it while isSnowGolemFamily accepts
     * it.
     */
    public static final List<String> ALL = List.of(
            ZOMBIE, CREEPER, SKELETON, ENDERMAN, SPIDER_PIG, SNOW_GOLEM);
    /** MutantMonsters mod namespace. */
    public static final String MODID = "mutantmonsters";
    public static final String CREEPER_MINION = "creeper_minion";
    public static final String ENDERSOUL_CLONE = "endersoul_clone";
    public static final String MUTANT_ARROW = "mutant_arrow";
    /** Blast radius of the creeper minion. */
    public static final float CREEPER_MINION_BLAST_RADIUS = 2.0F;
    /** Fuse of the creeper minion. */
    public static final int CREEPER_MINION_FUSE_TICKS = 26;
    public static final String CREEPER_MINION_PRIMED_SOUND = "entity.creeper_minion.primed";
    /** Fuse for every blast profile other than the minion. */
    public static final int CREEPER_SELF_FUSE_TICKS = 30;
    public static final float CREEPER_SELF_BLAST_RADIUS = 3.0F;
    public static final float CREEPER_SELF_CHARGED_MULTIPLIER = 2.0F;
    /** No self blast. */
    public static final int BLAST_NONE = 0;
    /** Creeper-family mobs other than the mod's minion. */
    public static final int BLAST_VANILLA_CREEPER = 1;
    /** The mod's creeper minion. */
    public static final int BLAST_MUTANT_MINION = 2;
    public static final int CREEPER_SWELL_WHITE = 26;
    /** Name of the creeper setter for the charged flag. */
    public static final String CREEPER_CHARGED_SETTER = "setCharged";

    // ---- Mutant Zombie ----
    public static final String ANIM_ZOMBIE_ATTACK = "THROW_ANIMATION";
    public static final String ANIM_ZOMBIE_MELEE = "SLAM_GROUND_ANIMATION";
    public static final String ANIM_ZOMBIE_ABILITY = "SLAM_GROUND_ANIMATION";
    public static final String ANIM_ZOMBIE_JUMP = "ROAR_ANIMATION";
    public static final String ANIM_SKELETON_ATTACK = "MELEE_ANIMATION";
    public static final String ANIM_SKELETON_ABILITY = "SHOOT_ANIMATION";
    public static final String ANIM_SKELETON_JUMP = "MULTI_SHOT_ANIMATION";
    public static final String ANIM_SKELETON_SECONDARY = "CONSTRICT_RIBS_ANIMATION";
    public static final String ANIM_ENDERMAN_ATTACK = "MELEE_ANIMATION";
    public static final String ANIM_ENDERMAN_ABILITY = "CLONE_ANIMATION";
    public static final String ANIM_ENDERMAN_SECONDARY = "TELESMASH_ANIMATION";
    public static final String ANIM_ENDERMAN_TELEPORT = "TELEPORT_ANIMATION";
    public static final String ANIM_ENDERMAN_THROW = "THROW_ANIMATION";
    public static final String ANIM_ENDERMAN_DEATH = "DEATH_ANIMATION";
    public static final int ZOMBIE_REVIVES = 3;
    public static final int DOWNED_TICKS = 200;

    public static final int ANIMATION_TICKS = 40;
    public static final double SEISMIC_RADIUS = 6.0;
    public static final float SEISMIC_DAMAGE = 8.0F;
    public static final double SEISMIC_KNOCKBACK = 1.1;
    public static final String SEISMIC_DAMAGE_TYPE = "player_seismic_wave";

    /** Seismic wave strip along the aim line: length in blocks and number of samples. */
    public static final double SEISMIC_STRIP_LENGTH = 12.0;
    public static final int SEISMIC_STRIP_SAMPLES = 24;
    public static final double ZOMBIE_GRAB_RANGE = 4.0;
    public static final double ZOMBIE_GRAB_LEAP_UP = 0.9;
    public static final double ZOMBIE_GRAB_LEAP_FORWARD = 1.1;
    // Mutant Zombie lunge motion.
    public static final double ZOMBIE_MOD_LEAP_HORIZONTAL = 3.4;
    public static final double ZOMBIE_MOD_LEAP_VERTICAL = 1.4;
    public static final double ZOMBIE_GRAB_HOLD_HEIGHT = 1.6;
    /** Ticks from the start of the throw to the release. */
    public static final int ZOMBIE_THROW_DELAY = 20;
    public static final float ZOMBIE_THROW_DAMAGE = 10.0F;
    public static final double ZOMBIE_THROW_KNOCK = 0.6;
    public static final double ZOMBIE_THROW_DOWN = -1.2;
    public static final int ZOMBIE_SLAM_TICKS = 12;
    public static final int CALL_ALLIES_DELAY = 30;
    public static final int CALL_ALLIES_COUNT = 3;
    public static final double CALL_ALLIES_RADIUS = 8.0;
    public static final double CREEPER_LEAP_UP = 1.15;
    public static final double CREEPER_LEAP_FORWARD = 0.35;
    public static final float CREEPER_BLAST_RADIUS = 4.0F;
    public static final float CREEPER_BLAST_DAMAGE = 12.0F;
    public static final int SKELETON_SHOOT_ANIM_TICKS = 32;
    public static final int SKELETON_MULTI_SHOT_ANIM_TICKS = 30;
    public static final int SINGLE_SHOT_RELEASE_TICK = 26;
    public static final int MULTI_SHOT_RELEASE_TICK = 24;
    /**
     * Aliases the single-shot release tick, so changing that tick moves the draw time too.
     */
    public static final int CROSSBOW_DRAW_TICKS = SINGLE_SHOT_RELEASE_TICK;
    public static final int SINGLE_SHOT_ARROWS = 1;
    public static final int MULTI_SHOT_ARROWS = 6;
    public static final double MULTI_SHOT_SPREAD = 3.0;
    /**
     * Tied to MULTI_SHOT_RELEASE_TICK in the same way.
     */
    public static final int MULTI_SHOT_DELAY = MULTI_SHOT_RELEASE_TICK;
    public static final int SKELETON_JUMP_COOLDOWN = 5;
    public static final int SKELETON_SECONDARY_COOLDOWN = 10;
    public static final String SECONDARY_COOLDOWN_KEY = "_secondary";
    public static final float ARROW_VELOCITY = 2.4F;
    /** Arrow spawn distance along the look direction and drop below the eye. */
    public static final double ARROW_SPAWN_DISTANCE = 1.6;
    public static final double ARROW_SPAWN_DROP = 0.15;
    public static final int SHOT_ANIM_TICKS = 32;
    public static final int JUMP_ANIM_TICKS = 30;
    public static final double SKELETON_LEAP_BACK = 0.62;
    public static final double SKELETON_LEAP_UP = 0.42;
    public static final double SPIDER_LEAP_UP = 0.85;
    public static final double SPIDER_LEAP_FORWARD = 0.55;
    public static final int WEB_SECONDS = 8;
    public static final double SPIDER_LEAP_TARGET_RANGE = 10.0;
    /** Melee hits needed for each minion spawn. */
    public static final int MINION_HITS_PER_SPAWN = 4;
    /** Cap on living summoned minions. */
    public static final int MINION_CAP = 4;
    /**
     * Leap stages run NONE, then WAITING, then AIRBORNE once off the ground.
     */
    public static final int LEAP_NONE = 0;
    public static final int LEAP_WAITING = 1;
    public static final int LEAP_AIRBORNE = 2;
    public static final int ZOMBIE_COOLDOWN = 0;   // no cooldown
    public static final int ZOMBIE_I_COOLDOWN_MILLIS = 500; // minimum gap between I key actions
    public static final int ZOMBIE_SECONDARY_COOLDOWN = 10;
    public static final int SKELETON_COOLDOWN = 3;
    public static final int SPIDER_COOLDOWN = 3;
    public static final int ENDERMAN_COOLDOWN = 20;
    public static final int ENDERMAN_CLONES = 6;
    public static final int CREEPER_COOLDOWN = 10;
    /** Block pickup reach. */
    public static final double PICKUP_REACH = 5.0;
    /** Number of carried-block slots. */
    public static final int HELD_BLOCK_SLOTS = 4;
    /** Ticks between block pickups. */
    public static final int PICKUP_COOLDOWN_TICKS = 4;
    /** Speed of a thrown carried block. */
    public static final float HELD_THROW_SPEED = 1.4F;
    /** Interval for resending carried-block visuals. */
    public static final int HELD_BLOCK_RESEND_TICKS = 40;
    /** Slots below this index belong to the upper arms. */
    public static final int HELD_UPPER_SLOTS = 2;

    /** Mutant Enderman death fragment burst size and placement. */
    public static final int DEATH_FRAGMENT_BURST = 14;
    public static final double DEATH_FRAGMENT_HEIGHT = 3.8;
    public static final double DEATH_FRAGMENT_SPREAD = 1.5;

    /** Rib cage push and damage. */
    public static final double RIB_CAGE_PUSH = 0.85;
    public static final double RIB_CAGE_PUSH_UP = 0.25;
    public static final float RIB_CAGE_DAMAGE = 6.0F;

    /** Hunger applied by the quake. */
    public static final int QUAKE_HUNGER_TICKS = 160;
    public static final int QUAKE_HUNGER_AMP = 1;

    /** Scream radius and effects. */
    public static final double SCREAM_RADIUS = 8.0;
    public static final int SCREAM_SLOWNESS_TICKS = 120;
    public static final int SCREAM_SLOWNESS_AMP = 3;
    public static final int SCREAM_POISON_TICKS = 120;
    public static final int SCREAM_POISON_AMP = 2;
    public static final int SCREAM_WEAKNESS_TICKS = 300;
    public static final int SCREAM_WEAKNESS_AMP = 2;
    public static final int SCREAM_HUNGER_TICKS = 120;
    public static final int SCREAM_HUNGER_AMP = 2;
    public static final int SCREAM_NAUSEA_TICKS = 180;
    public static final int SCREAM_NAUSEA_AMP = 1;

    /** Effects applied by skeleton arrows. */
    public static final int SHOT_POISON_TICKS = 120;
    public static final int SHOT_POISON_AMP = 2;
    public static final int SHOT_HUNGER_TICKS = 120;
    public static final int SHOT_HUNGER_AMP = 2;
    public static final int SHOT_SLOWNESS_TICKS = 120;
    public static final int SHOT_SLOWNESS_AMP = 3;

    /** Damage a snow golem morph takes from melting, and how often. */
    public static final float SNOW_GOLEM_MELT_DAMAGE = 4.0f;
    public static final int SNOW_GOLEM_MELT_INTERVAL_TICKS = 30;
    /** Four snow trail samples at the corners of a 0.5-block square. */
    public static final int SNOW_TRAIL_SAMPLES = 4;
    public static final double SNOW_TRAIL_RADIUS = 0.25;

    /** Snow spread area, interval and idle threshold on squared horizontal motion. */
    public static final int SNOW_SPREAD_RADIUS = 2;
    public static final int SNOW_SPREAD_INTERVAL_TICKS = 10;
    public static final double SNOW_SPREAD_IDLE_EPSILON = 0.0001;

    /** Ice throw timing, speed and damage. */
    public static final int ICE_THROW_TICK = 7;
    public static final float ICE_THROW_SPEED = 0.9F;
    public static final float ICE_THROW_INACCURACY = 1.0F;
    public static final double ICE_THROW_LIFT = 0.5;
    public static final float ICE_THROW_DAMAGE = 6.0F;
    /** One-tick effective interval. */
    public static final int SNOW_GOLEM_COOLDOWN = 1;
    public static final double ICE_THROW_RANGE = 16.0;
    public static final float SNOW_WATER_DAMAGE = 2.0f;
    /** Ticks between water damage hits. */
    public static final int SNOW_WATER_DAMAGE_INTERVAL = 40;
    public static final double SWIM_JUMP_UP = 1.5;
    public static final double SWIM_JUMP_SPREAD = 0.9;
    public static final int SWIM_JUMP_TICKS = 20;

    /** Ice placed around a swimming snow golem. */
    public static final int SWIM_ICE_HORIZONTAL = 1;
    public static final int SWIM_ICE_VERTICAL = 2;
    public static final int SWIM_ICE_ABOVE = 2;
    /** There is a one-in-four skip chance on edge cells. */
    public static final int SWIM_ICE_EDGE_SKIP_IN = 4;
    /** There is a one-in-three skip chance on interior cells. */
    public static final int SWIM_ICE_INNER_SKIP_IN = 3;

    public static final int DEATH_WAIT_TICKS = 100;
    public static final int CREEPER_DEATH_WAIT_TICKS = 100;

    /** Mutant Enderman death: fade starts at 80 and lasts 200, ending at 280. */
    public static final int ENDERMAN_DEATH_WAIT_TICKS = 280;
    /** Death fragments are emitted from tick 60 until tick 240. */
    public static final int DEATH_FRAGMENT_START = 60;
    /**
     * Emission stops 40 ticks before the 280-tick enderman death wait ends.
     */
    public static final int DEATH_FRAGMENT_END = 240;
    public static final int DEATH_FRAGMENT_SKIP_IN = 3;

    /** Tick at which the death sound plays. */
    public static final int DEATH_SOUND_TICK = 80;
    /** Radius and strength of the death pull. */
    public static final double DEATH_PULL_RADIUS = 8.0;
    public static final double DEATH_PULL_STRENGTH = 0.06;
    /** Radius and damage of the creeper death blast. */
    public static final float CREEPER_DEATH_RADIUS = 8.0f;
    public static final float CREEPER_DEATH_DAMAGE = 24.0f;

    // Mutant Skeleton Call for Allies: once combat persists, reinforcements arrive
    // every 600 ticks.
    public static final int COMBAT_SUMMON_AFTER = 200;     // 10s of sustained combat to first summon
    public static final int COMBAT_IDLE_TIMEOUT = 100;     // 5s without a hit ends combat
    public static final int COMBAT_SUMMON_COOLDOWN = 30;

    /**
     * Effect ids are matched by equality in the fx checks, so each value from 0 to 6, including
     * FX_DEATH_END and FX_SNOW_GOLEM_THROW, must stay distinct.
     */
    public static final int FX_DEATH_ANIM = 0;
    public static final int FX_CREEPER_WHITE_ON = 1;
    public static final int FX_CREEPER_WHITE_OFF = 2;
    public static final int FX_ZOMBIE_DOWNED_ON = 3;
    public static final int FX_ZOMBIE_DOWNED_OFF = 4;
    /** deathTime advances by one per tick. */
    public static final int DEATH_TIME_STEP = 1;
    /** Ends the death animation playback. */
    public static final int FX_DEATH_END = 5;
    /** Starts the snow golem throw animation. */
    public static final int FX_SNOW_GOLEM_THROW = 6;
    public static final int HELD_BLOCK_HOLD_TICK = 10;
    /** Mutant Enderman's 200-tick death transparency begins at animation tick 80. */
    public static final int ENDERMAN_DEATH_FADE_START = 80;
    /**
     * ENDERMAN_DEATH_WAIT_TICKS is written out as 280, the sum of these two, and must be kept
     * equal to it.
     */
    public static final int ENDERMAN_DEATH_FADE_TICKS = 200;
    /** Death time at which a downed morph lies flat. */
    public static final int DOWNED_LIE_DEATH_TIME = 40;
    /**
     * Follows DEATH_TIME_STEP, so the downed pose advances at the same rate as death time.
     */
    public static final int DOWNED_LIE_STEP = DEATH_TIME_STEP;
    /** Ticks for the creeper's white overlay to reach its maximum. */
    public static final int CREEPER_WHITE_MAX_TICKS = 200;
    public static final int WHITE_OVERLAY_MAX = 28;

    /** Mutant Enderman telesmash. */
    public static final double TELESMASH_RANGE = 4.0;
    public static final int TELESMASH_TICK = 18;
    public static final double TELESMASH_UP_PLAYER = 13.0;
    public static final double TELESMASH_UP_MOB = 7.0;
    public static final double TELESMASH_SPREAD = 7.0;
    public static final float TELESMASH_DAMAGE = 6.0f;
    public static final String TELESMASH_DAMAGE_TYPE = "piercing_mob_attack";
    public static final int TELESMASH_SLOW_TICKS = 20;
    public static final int TELESMASH_SLOW_AMP = 5;
    public static final int TELESMASH_NAUSEA_BASE = 160;
    public static final int TELESMASH_NAUSEA_RAND = 160;
    public static final int TELESMASH_PARTICLES = 256;
    public static final double TELESMASH_HOLD_FORWARD = 1.2;
    public static final double TELESMASH_HOLD_HEIGHT = 1.4;

    /** Mutant Enderman melee. */
    public static final double MELEE_RANGE = 4.0;
    public static final int MELEE_SWING_TICK = 3;
    public static final float MELEE_EXTRA_SINGLE = 3.0f;
    public static final float MELEE_EXTRA_MULTI = 1.0f;
    public static final double MELEE_KNOCK_BASE = 0.4;
    public static final double MELEE_KNOCK_RAND = 0.2;
    public static final double MELEE_KNOCK_UP = 0.6;

    /** Clone retarget clock, hunt range and teleport test. */
    public static final int CLONE_RETARGET_TICKS = 10;
    public static final double CLONE_TARGET_RANGE = 48.0;
    public static final double CLONE_TELEPORT_RANGE = 12.0;
    public static final int CLONE_LAST_HIT_MEMORY = 200;
    public static final double CLONE_TELEPORT_SPREAD = 24.0;
    public static final int CLONE_TELEPORT_UP_ROLLS = 5;
    public static final double CLONE_TELEPORT_UP_BASE = 4.0;

    public static final String SPIDER_PIG_WEB_WALK_ID = "mutantmonsters:spider_pig";
    public static final int ENDERMAN_ARM_SCALE_MAX = 10;

    /** Aimed teleport sample range and step. */
    public static final double AIM_TELEPORT_MIN = 2.0;
    public static final double AIM_TELEPORT_MAX = 32.0;
    public static final double AIM_TELEPORT_STEP = 1.0;

    /** Tag naming the owner of a summoned ally. */
    public static final String ALLY_OWNER_TAG = "morph_owner";
    public static final double ALLY_TARGET_RANGE = 16.0;

    /** Choose the blast profile for a creeper. */
    public static int selfBlastProfile(String namespace, String path, boolean creeperFamily) {
        // The minion check comes first, so a minion never gets the vanilla profile even when it
        // reports as creeper family.
        if (MODID.equals(namespace) && CREEPER_MINION.equals(path)) return BLAST_MUTANT_MINION;
        if (creeperFamily) return BLAST_VANILLA_CREEPER;
        return BLAST_NONE;
    }

    /** Fuse length for a blast profile. */
    public static int selfBlastFuseTicks(int profile) {
        // Every profile other than the minion, BLAST_NONE included, gets the 30-tick fuse.
        return profile == BLAST_MUTANT_MINION
                ? CREEPER_MINION_FUSE_TICKS : CREEPER_SELF_FUSE_TICKS;
    }

    /** Mutant Zombie grab eligibility. */
    public static boolean grabAllowed(boolean isSelf, boolean ownAlly, boolean inReach) {
        if (!inReach) return false;
        return !isSelf && !ownAlly;
    }

    /** True once the scheduled throw tick is reached. */
    public static boolean throwDue(int now, int throwAt) {
        // Zero or below marks no throw scheduled, so a throw scheduled for tick 0 never fires.
        return throwAt > 0 && now >= throwAt;
    }

    /** True while the slam lasts. */
    public static boolean slamActive(int now, int until) {
        // Zero marks no slam, and the end tick itself is no longer active.
        return until > 0 && now < until;
    }

    /** Arrow spawn position from an eye origin and look direction. */
    public static double[] arrowSpawnOffset(double eyeX, double eyeY, double eyeZ,
                                            double dirX, double dirY, double dirZ) {
        return new double[]{
                eyeX + dirX * ARROW_SPAWN_DISTANCE,
                eyeY + dirY * ARROW_SPAWN_DISTANCE - ARROW_SPAWN_DROP,
                eyeZ + dirZ * ARROW_SPAWN_DISTANCE
        };
    }

    /**
     * A pickup is allowed once the cooldown tick is reached; a deadline further out than one
     * cooldown is treated as stale and allows the pickup.
     */
    public static boolean pickupAllowed(int now, int nextAllowed) {
        // With a cooldown of 4 at tick 100, a deadline of 104 still blocks. A deadline of 105 or
        // later lets the pickup through.
        if (nextAllowed > now + PICKUP_COOLDOWN_TICKS) return true;
        return now >= nextAllowed;
    }

    /** True on ticks when carried-block visuals are resent. */
    public static boolean heldBlockResendDue(int now) {
        // Uses Java's remainder, so negative ticks that are multiples of 40 also count as due.
        return now % HELD_BLOCK_RESEND_TICKS == 0;
    }

    /** Count only real block identifiers, using air as the unused-slot sentinel. */
    public static int heldCount(int[] slots) {
        if (slots == null) return 0;
        int used = 0;
        for (int id : slots) if (id != 0) used++;
        return used;
    }

    /** Accept exact four-slot data or compact non-air data. */
    public static int[] normalizeHeldSlots(int[] raw) {
        // Always returns a fresh four-slot array; null input yields four empty slots.
        int[] slots = new int[HELD_BLOCK_SLOTS];
        if (raw == null) return slots;
        // A four-entry array is copied position for position, gaps included, because the index
        // decides upper versus lower arm.
        if (raw.length == HELD_BLOCK_SLOTS) {
            System.arraycopy(raw, 0, slots, 0, HELD_BLOCK_SLOTS);
            return slots;
        }
        // Any other length is compacted: air entries are dropped and ids beyond the fourth are
        // ignored, so {0, 5, 0, 7, 9} becomes {5, 7, 9, 0}.
        int at = 0;
        for (int id : raw) {
            if (id == 0) continue;
            if (at >= HELD_BLOCK_SLOTS) break;
            slots[at++] = id;
        }
        return slots;
    }

    /** A caller-selected slot is usable only while it names a currently filled index. */
    public static boolean heldSlotFilled(int[] slots, int slot) {
        // Bounds are checked here, so an out-of-range index is rejected rather than thrown on.
        return slots != null && slot >= 0 && slot < slots.length && slots[slot] != 0;
    }

    /** Pick an occupied carried-block index; lower arms are preferred over upper arms. */
    public static int heldThrowSlot(int[] slots, double roll) {
        return pickHeldSlot(slots, roll, true);
    }

    /** Pick an empty carried-block index; upper arms are preferred over lower arms. */
    public static int heldPickupSlot(int[] slots, double roll) {
        return pickHeldSlot(slots, roll, false);
    }

    /** Select a free hand slot using the caller-supplied deterministic roll. */
    public static int heldFreeHandSlot(int[] slots, double roll) {
        if (slots == null) return -1;
        int seen = 0;
        int chosen = -1;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != 0) continue;
            seen++;
            if (rollIndex(roll, seen)) chosen = i;
        }
        return chosen;
    }

    /** Use the client's slot when it is filled, otherwise pick a throw slot. */
    public static int heldSlotChosen(int[] slots, int clientSlot, double roll) {
        // Falls back to the throw rule when the requested index is empty or out of range. The
        // result is -1 when nothing is carried.
        if (heldSlotFilled(slots, clientSlot)) return clientSlot;
        return heldThrowSlot(slots, roll);
    }

    /**
     * Returns -1 for a null or empty array, or when no slot qualifies. Upper slots (index below
     * HELD_UPPER_SLOTS) and lower slots are drawn separately with the same roll, and the preferred
     * group wins if it has any candidate.
     */
    private static int pickHeldSlot(int[] slots, double roll, boolean throwing) {
        if (slots == null || slots.length == 0) return -1;
        int upper = -1;
        int lower = -1;
        int upperSeen = 0;
        int lowerSeen = 0;
        for (int i = 0; i < slots.length; i++) {
            boolean candidate = throwing ? slots[i] != 0 : slots[i] == 0;
            if (!candidate) continue;
            if (i < HELD_UPPER_SLOTS) {
                upperSeen++;
                if (rollIndex(roll, upperSeen)) upper = i;
            } else {
                lowerSeen++;
                if (rollIndex(roll, lowerSeen)) lower = i;
            }
        }
        // Throwing prefers the lower arms and picking up prefers the upper arms, so blocks fill
        // from the top and leave from the bottom.
        return throwing ? (lower != -1 ? lower : upper) : (upper != -1 ? upper : lower);
    }

    /**
     * Keeps the last candidate for which the roll falls below 1/seen, so a single roll picks among
     * candidates without storing them. With three candidates, a roll of 0.2 picks the third, 0.4
     * the second and 0.7 the first. Over a uniform roll the first wins half the time, the second a
     * sixth and the third a third.
     */
    private static boolean rollIndex(double roll, int seen) {
        double r = roll;
        // Out-of-range rolls are clamped. A negative roll always keeps the last candidate, and a
        // roll of 1 or more becomes 0.999999, which keeps only the first.
        if (r < 0.0) r = 0.0;
        if (r >= 1.0) r = 0.999999;
        return (int) (r * seen) == 0;
    }

    /** A snow golem melts in a melting biome unless the dimension is ultra-warm. */
    public static boolean snowGolemMelts(boolean ultraWarm, boolean meltingBiome) {
        return !ultraWarm && meltingBiome;
    }

    /** Corner offsets of the snow trail samples. */
    public static double snowTrailOffsetX(int index) {
        // Index 0 gives (-0.25, -0.25), 1 gives (0.25, -0.25), 2 gives (-0.25, 0.25) and 3 gives
        // (0.25, 0.25). Indices must be non-negative, since Java's remainder on a negative index
        // yields offsets outside the square, such as -0.75 for index -1.
        return ((index % 2) * 2 - 1) * SNOW_TRAIL_RADIUS;
    }

    public static double snowTrailOffsetZ(int index) {
        return (((index / 2) % 2) * 2 - 1) * SNOW_TRAIL_RADIUS;
    }

    /** Squared horizontal motion below the threshold counts as idle. */
    public static boolean snowSpreadWhileIdle(double dx, double dz) {
        // A threshold of 0.0001 on squared motion means a horizontal speed below 0.01.
        return dx * dx + dz * dz < SNOW_SPREAD_IDLE_EPSILON;
    }

    /** Number of columns in the square spread area. */
    public static int snowSpreadCells(int radius) {
        // Radius 2 gives a 5 by 5 square, 25 cells.
        int side = radius * 2 + 1;
        return side * side;
    }

    /** Deterministically unpack a flat grid index into the signed x offset. */
    public static int snowSpreadX(int radius, int index) {
        // The index runs 0 to cells - 1 with z varying fastest. At radius 2, index 0 is (-2, -2),
        // 7 is (-1, 0) and 24 is (2, 2).
        return (index / (radius * 2 + 1)) - radius;
    }

    /** Deterministically unpack a flat grid index into the signed z offset. */
    public static int snowSpreadZ(int radius, int index) {
        return (index % (radius * 2 + 1)) - radius;
    }

    /** Decide whether a cell of the swim ice shell is skipped. */
    public static boolean swimIceSkips(int dx, int dy, int dz, int rnd) {
        // Cells off the centre x plane are skipped beyond one step in y or two in z. They are kept
        // outright when y is zero and z is zero or two, and skipped one time in four when y or z
        // is one.
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int az = Math.abs(dz);
        if (ax > 0) {
            if (ay > 1 || az > 2) return true;
            // rnd % n == 0 holds for multiples of n of either sign, so negative random values give
            // the same odds.
            if (ay == 1 || az == 1) return rnd % SWIM_ICE_EDGE_SKIP_IN == 0;
            return false;
        }
        // On the centre plane only cells with |dy| or |dz| of two can be skipped, one time in
        // three; all other cells there are always kept.
        if (ay != 2 && az != 2) return false;
        return rnd % SWIM_ICE_INNER_SKIP_IN == 0;
    }

    /** Terminal wait: {@code 0} = no override; {@code 280} = release at fade-end 80+200. */
    public static int deathWaitTicks(String morphPath) {
        String p = norm(morphPath);
        if (CREEPER.equals(p)) return CREEPER_DEATH_WAIT_TICKS;
        if (ENDERMAN.equals(p)) return ENDERMAN_DEATH_WAIT_TICKS;
        return 0;
    }

    /** Fragments are emitted between ticks 60 and 240. */
    public static boolean fragmentWindow(int elapsed) {
        return elapsed >= DEATH_FRAGMENT_START && elapsed < DEATH_FRAGMENT_END;
    }

    /** Two of every three samples emit; the third skips, both gated to the window. */
    public static int deathFragmentCount(int elapsed, int roll) {
        if (!fragmentWindow(elapsed)) return 0;
        // floorMod keeps negative rolls in 0..2, so a third of the samples inside the 180-tick
        // window emit nothing.
        return Math.floorMod(roll, DEATH_FRAGMENT_SKIP_IN) == 0 ? 0 : 1;
    }

    /** Random shake offset in [-0.1, 0.1). */
    public static double deathShakeOffset(int rnd0to999) {
        // The roll is reduced modulo 1000 first, so the result spans -0.1 to 0.0998 for any int.
        return ((Math.floorMod(rnd0to999, 1000) / 1000.0) * 0.2) - 0.1;
    }

    /** Combat summon clock: a 200-tick delay, then a 600-tick cadence. */
    public static boolean combatSummonDue(int now, int combatSince, int lastSummonAt) {
        // A combatSince of zero or less means no combat, so combat recorded as starting at tick 0
        // never summons.
        if (combatSince <= 0) return false;
        if (now - combatSince < COMBAT_SUMMON_AFTER) return false;
        // The cadence is three times the first delay, 600 ticks, measured from lastSummonAt. With
        // combatSince 1000 and lastSummonAt 0, tick 1200 is due; after a summon at 1200 the next
        // is due at 1800.
        return now - lastSummonAt >= COMBAT_SUMMON_AFTER * 3;
    }

    /** Combat persists until 5 seconds elapse since the last valid mutant hit. */
    public static boolean combatActive(int now, int lastHitAt) {
        // Zero marks no hit yet. The window is inclusive: a hit at tick 100 keeps combat active
        // through tick 200 and ends it at 201.
        return lastHitAt > 0 && now - lastHitAt <= COMBAT_IDLE_TIMEOUT;
    }

    /** Project the horizontal look into a segment of at least one block; no direction returns the start. */
    public static int[] seismicStripEnd(int x, int z,
                                        double dirX, double dirZ, double length) {
        // Lengths below one block are raised to one.
        double len = Math.max(1.0, length);
        // The look is reduced to a horizontal unit vector. Below 1.0E-4, looking nearly straight
        // up or down, there is no direction and the start is returned.
        double h = Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (h < 1.0E-4) return new int[]{x, z};
        // Floor rounds toward negative infinity, so negative coordinates land in the cell that
        // contains them. From (10, 5) with direction (0.6, 0.8) and length 12, the end is (17,
        // 14).
        return new int[]{
                (int) Math.floor(x + dirX / h * len),
                (int) Math.floor(z + dirZ / h * len)
        };
    }

    /** Return the monotonic cell-centered X for a clamped strip sample. */
    public static double seismicStripX(int index, int x, int endX) {
        // The max guards against division by zero should the sample count be one. Indices are
        // clamped to 0..23, so index 0 gives the start cell centre and 23 the end cell centre.
        int last = Math.max(1, SEISMIC_STRIP_SAMPLES - 1);
        double t = Math.max(0, Math.min(SEISMIC_STRIP_SAMPLES - 1, index))
                / (double) last;
        // From x 10 to end 22, index 11 gives 10.5 + 12 * 11 / 23, about 16.24.
        return x + 0.5 + (endX - x) * t;
    }

    /** Return the monotonic cell-centered Z for a clamped strip sample. */
    public static double seismicStripZ(int index, int z, int endZ) {
        int last = Math.max(1, SEISMIC_STRIP_SAMPLES - 1);
        double t = Math.max(0, Math.min(SEISMIC_STRIP_SAMPLES - 1, index))
                / (double) last;
        return z + 0.5 + (endZ - z) * t;
    }

    /** The pull applies within the radius, excluding the center itself. */
    public static boolean deathPullApplies(double distanceSqr, double radius) {
        // Compared on squares, so a radius of 8 admits squared distances up to 64. The exact
        // centre is left out, since it has no direction to pull along.
        return distanceSqr > 1.0E-4 && distanceSqr <= radius * radius;
    }

    /** A downed morph is immune to damage. */
    public static boolean downedImmune(boolean downed) {
        return downed;
    }

    /** Effect id ending the death animation. */
    public static boolean fxDeathEnd(int fx) {
        return fx == FX_DEATH_END;
    }

    /** Effect id starting the snow golem throw. */
    public static boolean fxSnowGolemThrow(int fx) {
        return fx == FX_SNOW_GOLEM_THROW;
    }

    /** Death time stops at the profile's death wait. */
    public static int deathTimeCap(String morphPath) {
        return deathWaitTicks(morphPath);
    }

    /** Every not-yet-finished tick increments the death time by exactly one. */
    public static int deathTimeStep(int current, int cap) {
        // A negative cap counts as zero. A death time at or past the cap is pulled back to the
        // cap, and a negative one restarts at 1. For morphs whose cap is 0 the death time stays 0.
        int limit = Math.max(0, cap);
        if (current >= limit) return limit;
        return Math.max(0, current) + 1;
    }

    /** Effect id turning the creeper white overlay on. */
    public static boolean fxCreeperWhiteOn(int fx) {
        return fx == FX_CREEPER_WHITE_ON;
    }

    /** Effect id turning the creeper white overlay off. */
    public static boolean fxCreeperWhiteOff(int fx) {
        return fx == FX_CREEPER_WHITE_OFF;
    }

    /** Effect id marking the zombie as downed. */
    public static boolean fxDownedOn(int fx) {
        return fx == FX_ZOMBIE_DOWNED_ON;
    }

    /** Effect id ending the downed state. */
    public static boolean fxDownedOff(int fx) {
        return fx == FX_ZOMBIE_DOWNED_OFF;
    }

    /** Advance the downed death time by one, capped at the lying pose. */
    public static int downedLieDeathTime(int current) {
        // Climbs by one per call from 0 to 40 and then stays there; a negative value jumps to 1.
        return current >= DOWNED_LIE_DEATH_TIME
                ? DOWNED_LIE_DEATH_TIME
                : Math.min(DOWNED_LIE_DEATH_TIME, Math.max(0, current) + DOWNED_LIE_STEP);
    }

    /** Only creeper and enderman have a terminal dying state; others resolve on death. */
    public static boolean deathSequence(String morphPath) {
        String p = norm(morphPath);
        return CREEPER.equals(p) || ENDERMAN.equals(p);
    }

    /** A future-dated finish tick means the morph is still in the death wait. */
    public static boolean deathWaiting(int now, int end) {
        // Zero marks no death wait; the end tick itself counts as finished.
        return end > 0 && now < end;
    }

    /** Only Mutant Enderman has a death animation id. */
    public static String deathAnimation(String morphPath) {
        return ENDERMAN.equals(norm(morphPath)) ? ANIM_ENDERMAN_DEATH : null;
    }

    /** True for the whole Snow Golem line: base and Mutant. */
    public static boolean isSnowGolemFamily(String morphPath) {
        String p = norm(morphPath);
        return SNOW_GOLEM.equals(p) || VANILLA_SNOW_GOLEM.equals(p);
    }

    /** Telesmash grabs a visible target in reach. */
    public static boolean telesmashGrabs(boolean visible, boolean inReach) {
        return visible && inReach;
    }

    /** Launch height against players versus non-player targets. */
    public static double telesmashUp(boolean player) {
        return player ? TELESMASH_UP_PLAYER : TELESMASH_UP_MOB;
    }

    /** Nausea of 160 ticks plus a 0..159 random extension. */
    public static int telesmashNauseaTicks(int random0to159) {
        // The result is 160 to 319 ticks for any int.
        return TELESMASH_NAUSEA_BASE
                + Math.floorMod(random0to159, TELESMASH_NAUSEA_RAND);
    }

    /** True once the telesmash tick is reached. */
    public static boolean telesmashDue(int now, int at) {
        // As with throwDue, an unset tick of zero or below never fires.
        return at > 0 && now >= at;
    }

    /** Single-arm swings get extra knockback. */
    public static double meleeKnockback(boolean multiArm, double random0to1) {
        // Multi-arm swings give 0.4 to 0.6 for a roll in [0, 1). Single-arm swings add another
        // 0.2, giving 0.6 to 0.8.
        double strength = MELEE_KNOCK_BASE + random0to1 * MELEE_KNOCK_RAND;
        return multiArm ? strength : strength + MELEE_KNOCK_RAND;
    }

    /** Attack damage plus the per-swing bonus. */
    public static float meleeDamage(float attackDamage, boolean multiArm) {
        // Single-arm swings add 3 damage, multi-arm swings add 1.
        return attackDamage + (multiArm ? MELEE_EXTRA_MULTI : MELEE_EXTRA_SINGLE);
    }

    /** Clones target living, non-ally others in range. */
    public static boolean cloneTargetValid(boolean alive, boolean isSelf,
                                           boolean ownAlly, boolean inRange) {
        return alive && !isSelf && !ownAlly && inRange;
    }

    /** Displace when a target leaves 12 blocks or is out of sight. */
    public static boolean cloneShouldTeleport(double distance, boolean canSee) {
        return distance > CLONE_TELEPORT_RANGE || !canSee;
    }

    /** Random spot around the target, 4 to 8 blocks above it. */
    public static double[] cloneTeleportTarget(double targetX, double targetY, double targetZ,
                                               double rollX, double rollZ, int rollY) {
        // A roll in [0, 1) places the spot up to 12 blocks either way horizontally. rollY picks a
        // whole offset of 4 to 8 blocks up, whatever its sign.
        return new double[]{
                targetX + (rollX - 0.5) * CLONE_TELEPORT_SPREAD,
                targetY + Math.floorMod(rollY, CLONE_TELEPORT_UP_ROLLS) + CLONE_TELEPORT_UP_BASE,
                targetZ + (rollZ - 0.5) * CLONE_TELEPORT_SPREAD
        };
    }

    private MutantMorphPolicy() {}

    public static boolean isMutant(String morphPath) {
        // Case-insensitive. The vanilla snow golem path is not in ALL, so it is not a mutant.
        return morphPath != null && ALL.contains(morphPath.toLowerCase(Locale.ROOT));
    }

    /** True only for Mutant Enderman; the path is compared as given. */
    public static boolean isEndermanFamily(String morphPath) {
        // Case-sensitive, unlike the other path checks; teleportAnimation lowercases the path
        // before calling.
        return ENDERMAN.equals(morphPath);
    }

    public static String attackAnimation(String morphPath) {
        // Zombie melee and ability both play the slam animation.
        return switch (norm(morphPath)) {
            case ZOMBIE -> ANIM_ZOMBIE_MELEE;
            case SKELETON -> ANIM_SKELETON_ATTACK;
            case ENDERMAN -> ANIM_ENDERMAN_ATTACK;
            default -> null;
        };
    }

    public static String abilityAnimation(String morphPath) {
        return switch (norm(morphPath)) {
            case ZOMBIE -> ANIM_ZOMBIE_ABILITY;
            case SKELETON -> ANIM_SKELETON_ABILITY;
            case ENDERMAN -> ANIM_ENDERMAN_ABILITY;
            default -> null;
        };
    }

    /**
     * V behavior is tied to the animation actually played: the zombie's jump chooses
     * ROAR, while the skeleton's jump-held branch chooses MULTI_SHOT. Other morphs
     * have no jump-attack animation.
     */
    public static String jumpAttackAnimation(String morphPath) {
        return switch (norm(morphPath)) {
            case ZOMBIE -> ANIM_ZOMBIE_JUMP;
            case SKELETON -> ANIM_SKELETON_JUMP;
            default -> null;
        };
    }

    /**
     * Backtick behavior is tied to the animation actually played: zombie throws
     * THROW_ANIMATION, while the skeleton shares MULTI_SHOT with the jump-attack.
     */
    public static String secondaryAnimation(String morphPath) {
        return switch (norm(morphPath)) {
            case SKELETON -> ANIM_SKELETON_JUMP;
            case ENDERMAN -> ANIM_ENDERMAN_SECONDARY;
            case ZOMBIE -> ANIM_ZOMBIE_ATTACK;
            default -> null;
        };
    }

    /** Mutant Enderman's teleport animation. */
    public static String teleportAnimation(String morphPath) {
        return isEndermanFamily(norm(morphPath)) ? ANIM_ENDERMAN_TELEPORT : null;
    }

    /** Throw replaces the ordinary swing while blocks are carried. */
    public static String throwAnimation(String morphPath) {
        return ENDERMAN.equals(norm(morphPath)) ? ANIM_ENDERMAN_THROW : null;
    }

    /** Carried blocks intercept normal attack clicks. */
    public static boolean throwInsteadOfAttack(int heldBlocks) {
        return heldBlocks > 0;
    }

    public static boolean canPickUpBlock(boolean air, boolean fluid, boolean inReach) {
        return inReach && !air && !fluid;
    }

    public static boolean heldSlotFree(int usedSlots) {
        return usedSlots < HELD_BLOCK_SLOTS;
    }

    public static boolean abilityReady(int now, int animationEnd, int cooldownEnd) {
        // Both gates must pass: the animation has finished and the cooldown has expired.
        if (now < animationEnd) return false;
        return now >= cooldownEnd;
    }

    public static int animationEndTick(int now, int animationTicks) {
        // Lengths below one become one, so the ability stays blocked at least on the tick it
        // started.
        return now + Math.max(1, animationTicks);
    }

    public static boolean canRevive(int usedRevives, int grantedRevives) {
        // A negative grant counts as zero revives.
        return usedRevives < Math.max(0, grantedRevives);
    }

    public static int downedTicksLeft(int downedEnd, int now) {
        // Goes negative once the downed period has ended.
        return downedEnd - now;
    }

    public static boolean isIncapacitated(int downedEnd, int now) {
        return now < downedEnd;
    }

    public static int downedSlownessLevel() {
        return 4;
    }

    public static int downedBlindnessTicks(int remaining) {
        // Never shorter than 20 ticks, even when little or no downed time remains.
        return Math.max(20, remaining);
    }

    public static boolean minionSpawnDue(int hitsSinceLastSpawn, int livingMinions) {
        // Spawning needs both enough hits and room under the cap.
        return livingMinions < MINION_CAP && hitsSinceLastSpawn >= MINION_HITS_PER_SPAWN;
    }

    public static float seismicDamage(double distance) {
        // Falls off linearly but never below 2 inside the radius. Damage is 8 at distance 0, 4 at
        // 3, 2 from 4.5 up to 6, and 0 beyond 6.
        if (distance > SEISMIC_RADIUS) return 0.0F;
        double factor = 1.0 - (distance / SEISMIC_RADIUS);
        return (float) Math.max(2.0, SEISMIC_DAMAGE * factor);
    }

    public static double seismicKnockback(double distance) {
        if (distance > SEISMIC_RADIUS) return 0.0;
        // Uses the same linear falloff without a floor: 1.1 at 0, 0.55 at 3, 0 at 6.
        return SEISMIC_KNOCKBACK * (1.0 - distance / SEISMIC_RADIUS);
    }

    /** The wave spares the caster and its own tamed allies. */
    public static boolean seismicAffects(boolean ownTamedAlly, boolean isSelf) {
        return !isSelf && !ownTamedAlly;
    }

    public static int leapStage(int stage, boolean onGround) {
        // Only a waiting leap changes, becoming airborne on the first tick off the ground. Landing
        // is reported by leapLanded, not by a stage change here.
        if (stage == LEAP_WAITING && !onGround) return LEAP_AIRBORNE;
        return stage;
    }

    public static boolean leapLanded(int stage, boolean onGround) {
        return stage == LEAP_AIRBORNE && onGround;
    }

    public static boolean leapActive(int stage) {
        return stage == LEAP_WAITING || stage == LEAP_AIRBORNE;
    }

    public static String entityId(String path) {
        return "mutantmonsters:" + path;
    }

    public static boolean endermanArmsVisible(int armScale) {
        return armScale > 0;
    }

    /** Number of distances sampled from the minimum up to the clamped maximum. */
    public static int aimSampleCount(double maxDistance) {
        // The maximum is clamped to 2..32 and sampled one block apart. A maximum of 10 gives 9
        // samples (2 to 10), anything under 2 gives one and anything over 32 gives 31.
        double max = clampAim(maxDistance, AIM_TELEPORT_MIN, AIM_TELEPORT_MAX);
        return (int) Math.floor((max - AIM_TELEPORT_MIN) / AIM_TELEPORT_STEP) + 1;
    }

    /** Sample N lies at minimum + N steps. */
    public static double aimSampleDistance(int index) {
        // Negative indices map to the minimum. There is no upper clamp, so indices at or above
        // aimSampleCount run past the clamped maximum.
        if (index < 0) return AIM_TELEPORT_MIN;
        return AIM_TELEPORT_MIN + index * AIM_TELEPORT_STEP;
    }

    public static boolean landingIsSafe(boolean feetFree, boolean headFree, boolean solidBelow) {
        return feetFree && headFree && solidBelow;
    }

    public static double clampAim(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * True when the summoned mob carries an owner tag and that owner matches
     * {@code candidateOwner}.
     */
    public static boolean isAllyOf(boolean hasOwnerTag, UUID ownerTag, UUID candidateOwner) {
        // A null stored owner is never an ally, and a null candidate never equals a stored owner.
        return hasOwnerTag && ownerTag != null && ownerTag.equals(candidateOwner);
    }

    /**
     * Teamfire rule for one hit: an ally must not hurt the victim it is allied with,
     * and no attacker may hurt an ally's tamed pet.
     */
    public static boolean allyMayHurt(boolean attackerIsAllyOfVictim, boolean victimIsOwnedPetOfAlly) {
        // Either condition alone is enough to refuse the hit.
        return !attackerIsAllyOfVictim && !victimIsOwnedPetOfAlly;
    }

    private static String norm(String morphPath) {
        // Null becomes the empty string, so the switches and equals checks never see null, and it
        // matches no morph.
        return morphPath == null ? "" : morphPath.toLowerCase(Locale.ROOT);
    }
}
