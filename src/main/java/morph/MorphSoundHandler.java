/*
 * Picks the sounds played for a player who is currently morphed into some entity type, with the
 * type read from the player's morph capability on every call. Hurt and death lookups try
 * MobSoundResolver first, when the MODDED_OWN_SOUNDS setting allows it. They then try the static
 * per-type tables, and last the sound registry under names built from the entity's own id. Volume
 * and pitch use the tables first and fall back to the resolver. Two per-player maps, keyed by the
 * int from m_19879_(), throttle repeated continuous-damage hurt sounds and record whether a death
 * sound has been served; clearPlayer drops both.
 */
package morph;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class MorphSoundHandler {

    /**
     * Per-entity-type lookup tables filled once by the static block below; being
     * ConcurrentHashMaps, they also accept later entries from registerHurtSound and
     * registerDeathSound while other threads read them.
     */
    private static final Map<EntityType<?>, SoundEvent> HURT_SOUNDS = new ConcurrentHashMap<>();
    private static final Map<EntityType<?>, SoundEvent> DEATH_SOUNDS = new ConcurrentHashMap<>();
    /**
     * Volume and pitch overrides are stored as boxed Floats so that a missing key (null) means no
     * override, in which case the caller falls through to the modded resolver.
     */
    private static final Map<EntityType<?>, Float> SOUND_VOLUMES = new ConcurrentHashMap<>();
    private static final Map<EntityType<?>, Float> SOUND_PITCHES = new ConcurrentHashMap<>();
    /**
     * Only four types have a fall sound, and getFallSound consults nothing else, so every other
     * morph gets null.
     */
    private static final Map<EntityType<?>, SoundEvent> FALL_SOUNDS = new ConcurrentHashMap<>();

    static {
        HURT_SOUNDS.put(EntityType.f_20501_, SoundEvents.f_12608_);
        HURT_SOUNDS.put(EntityType.f_20530_, SoundEvents.f_12646_);
        HURT_SOUNDS.put(EntityType.f_20458_, SoundEvents.f_12608_);
        HURT_SOUNDS.put(EntityType.f_20562_, SoundEvents.f_12608_);
        HURT_SOUNDS.put(EntityType.f_20524_, SoundEvents.f_12381_);
        HURT_SOUNDS.put(EntityType.f_20481_, SoundEvents.f_12453_);
        HURT_SOUNDS.put(EntityType.f_20497_, SoundEvents.f_12561_);
        HURT_SOUNDS.put(EntityType.f_20479_, SoundEvents.f_12434_);
        HURT_SOUNDS.put(EntityType.f_20554_, SoundEvents.f_12434_);
        HURT_SOUNDS.put(EntityType.f_20566_, SoundEvents.f_11849_);
        HURT_SOUNDS.put(EntityType.f_20558_, SoundEvents.f_11836_);
        HURT_SOUNDS.put(EntityType.f_20551_, SoundEvents.f_11704_);
        HURT_SOUNDS.put(EntityType.f_20526_, SoundEvents.f_12386_);
        HURT_SOUNDS.put(EntityType.f_20468_, SoundEvents.f_12109_);
        HURT_SOUNDS.put(EntityType.f_20453_, SoundEvents.f_11921_);
        HURT_SOUNDS.put(EntityType.f_20511_, SoundEvents.f_12244_);
        HURT_SOUNDS.put(EntityType.f_20512_, SoundEvents.f_12244_);
        HURT_SOUNDS.put(EntityType.f_20456_, SoundEvents.f_11961_);
        HURT_SOUNDS.put(EntityType.f_20491_, SoundEvents.f_12502_);
        HURT_SOUNDS.put(EntityType.f_20568_, SoundEvents.f_11866_);
        HURT_SOUNDS.put(EntityType.f_20493_, SoundEvents.f_12579_);
        HURT_SOUNDS.put(EntityType.f_20513_, SoundEvents.f_12310_);
        HURT_SOUNDS.put(EntityType.f_20518_, SoundEvents.f_12360_);
        HURT_SOUNDS.put(EntityType.f_20455_, SoundEvents.f_12005_);
        HURT_SOUNDS.put(EntityType.f_20563_, SoundEvents.f_11884_);
        HURT_SOUNDS.put(EntityType.f_20509_, SoundEvents.f_12231_);
        HURT_SOUNDS.put(EntityType.f_20496_, SoundEvents.f_12557_);
        HURT_SOUNDS.put(EntityType.f_20460_, SoundEvents.f_12008_);
        HURT_SOUNDS.put(EntityType.f_217015_, SoundEvents.f_215763_);
        HURT_SOUNDS.put(EntityType.f_20499_, SoundEvents.f_12621_);
        HURT_SOUNDS.put(EntityType.f_20553_, SoundEvents.f_11791_);
        HURT_SOUNDS.put(EntityType.f_20457_, SoundEvents.f_11978_);
        HURT_SOUNDS.put(EntityType.f_20510_, SoundEvents.f_12235_);
        HURT_SOUNDS.put(EntityType.f_20557_, SoundEvents.f_11832_);
        HURT_SOUNDS.put(EntityType.f_20520_, SoundEvents.f_12343_);
        HURT_SOUNDS.put(EntityType.f_20555_, SoundEvents.f_11753_);

        // ===== Death sounds for vanilla mobs =====
        DEATH_SOUNDS.put(EntityType.f_20501_, SoundEvents.f_12603_);
        DEATH_SOUNDS.put(EntityType.f_20530_, SoundEvents.f_12645_);
        DEATH_SOUNDS.put(EntityType.f_20458_, SoundEvents.f_12603_);
        DEATH_SOUNDS.put(EntityType.f_20562_, SoundEvents.f_12603_);
        DEATH_SOUNDS.put(EntityType.f_20524_, SoundEvents.f_12424_);
        DEATH_SOUNDS.put(EntityType.f_20481_, SoundEvents.f_12452_);
        DEATH_SOUNDS.put(EntityType.f_20497_, SoundEvents.f_12560_);
        DEATH_SOUNDS.put(EntityType.f_20479_, SoundEvents.f_12433_);
        DEATH_SOUNDS.put(EntityType.f_20554_, SoundEvents.f_12433_);
        DEATH_SOUNDS.put(EntityType.f_20566_, SoundEvents.f_11900_);
        DEATH_SOUNDS.put(EntityType.f_20558_, SoundEvents.f_11835_);
        DEATH_SOUNDS.put(EntityType.f_20551_, SoundEvents.f_11703_);
        DEATH_SOUNDS.put(EntityType.f_20526_, SoundEvents.f_12385_);
        DEATH_SOUNDS.put(EntityType.f_20468_, SoundEvents.f_12108_);
        DEATH_SOUNDS.put(EntityType.f_20453_, SoundEvents.f_11920_);
        DEATH_SOUNDS.put(EntityType.f_20511_, SoundEvents.f_12242_);
        DEATH_SOUNDS.put(EntityType.f_20512_, SoundEvents.f_12242_);
        DEATH_SOUNDS.put(EntityType.f_20456_, SoundEvents.f_11960_);
        DEATH_SOUNDS.put(EntityType.f_20491_, SoundEvents.f_12501_);
        DEATH_SOUNDS.put(EntityType.f_20568_, SoundEvents.f_11864_);
        DEATH_SOUNDS.put(EntityType.f_20493_, SoundEvents.f_12578_);
        DEATH_SOUNDS.put(EntityType.f_20513_, SoundEvents.f_12309_);
        DEATH_SOUNDS.put(EntityType.f_20518_, SoundEvents.f_12359_);
        DEATH_SOUNDS.put(EntityType.f_20455_, SoundEvents.f_12002_);
        DEATH_SOUNDS.put(EntityType.f_20563_, SoundEvents.f_11881_);
        DEATH_SOUNDS.put(EntityType.f_20509_, SoundEvents.f_12229_);
        DEATH_SOUNDS.put(EntityType.f_20496_, SoundEvents.f_12556_);
        DEATH_SOUNDS.put(EntityType.f_20460_, SoundEvents.f_12059_);
        DEATH_SOUNDS.put(EntityType.f_217015_, SoundEvents.f_215779_);
        DEATH_SOUNDS.put(EntityType.f_20499_, SoundEvents.f_12618_);
        DEATH_SOUNDS.put(EntityType.f_20553_, SoundEvents.f_11787_);
        DEATH_SOUNDS.put(EntityType.f_20457_, SoundEvents.f_11975_);
        DEATH_SOUNDS.put(EntityType.f_20510_, SoundEvents.f_12234_);
        DEATH_SOUNDS.put(EntityType.f_20557_, SoundEvents.f_11831_);
        DEATH_SOUNDS.put(EntityType.f_20520_, SoundEvents.f_12342_);
        DEATH_SOUNDS.put(EntityType.f_20555_, SoundEvents.f_11751_);
        DEATH_SOUNDS.put(EntityType.f_20517_, SoundEvents.f_12352_);
        DEATH_SOUNDS.put(EntityType.f_20452_, SoundEvents.f_11946_);
        DEATH_SOUNDS.put(EntityType.f_20514_, SoundEvents.f_12282_);

        // ===== Custom per-type volumes (vanilla) =====
        SOUND_VOLUMES.put(EntityType.f_20526_, 0.5f);
        SOUND_VOLUMES.put(EntityType.f_20468_, 0.5f);
        SOUND_VOLUMES.put(EntityType.f_20509_, 0.8f);
        SOUND_VOLUMES.put(EntityType.f_217015_, 2.0f);
        SOUND_VOLUMES.put(EntityType.f_20565_, 3.0f);
        SOUND_VOLUMES.put(EntityType.f_20496_, 2.0f);
        SOUND_VOLUMES.put(EntityType.f_20453_, 3.0f);
        SOUND_VOLUMES.put(EntityType.f_20460_, 1.5f);

        // ===== Custom per-type pitches (vanilla) =====
        SOUND_PITCHES.put(EntityType.f_20526_, 0.8f);
        SOUND_PITCHES.put(EntityType.f_20468_, 0.8f);
        SOUND_PITCHES.put(EntityType.f_20555_, 1.3f);
        SOUND_PITCHES.put(EntityType.f_20558_, 0.8f);
        SOUND_PITCHES.put(EntityType.f_20566_, 0.6f);
        SOUND_PITCHES.put(EntityType.f_20453_, 0.5f);
        SOUND_PITCHES.put(EntityType.f_217015_, 0.3f);
        SOUND_PITCHES.put(EntityType.f_20565_, 0.4f);
        SOUND_PITCHES.put(EntityType.f_20496_, 0.6f);

        // ===== Fall sounds for vanilla mobs =====
        FALL_SOUNDS.put(EntityType.f_20526_, SoundEvents.f_12386_);
        FALL_SOUNDS.put(EntityType.f_20468_, SoundEvents.f_12109_);
        FALL_SOUNDS.put(EntityType.f_20460_, SoundEvents.f_12008_);
        FALL_SOUNDS.put(EntityType.f_217015_, SoundEvents.f_215763_);
    }

    /**
     * Reads the MODDED_OWN_SOUNDS setting; if reading it throws for any reason, own sounds count
     * as enabled.
     */
    private static boolean ownSoundsEnabled() {
        try { return Config.MODDED_OWN_SOUNDS.get(); }
        catch (Throwable ignored) { return true; }
    }

    /** Resolves a modded mob's own sound registered as "<id>_<suffix>" in its namespace,
     *  trying the suffixes in order. Returns null if nothing is registered. */
    @Nullable
    private static SoundEvent moddedSound(EntityType<?> type, String... suffixes) {
        // Types without a registry key, and types whose key's namespace is "minecraft", are never
        // looked up here; they rely on the static tables.
        ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (rl == null || "minecraft".equals(rl.m_135827_())) return null;
        for (String suffix : suffixes) {
            // The cache key joins the full entity id and the suffix, so each suffix is resolved
            // and cached separately. ConcurrentHashMap.computeIfAbsent stores nothing when the
            // function returns null, so a miss is looked up in the registry again on every call.
            String cacheKey = rl + "|" + suffix;
            SoundEvent found = MODDED_SOUND_CACHE.computeIfAbsent(cacheKey, key -> {
                try {
                    // Dragons register their sounds under an adult-style name
                    String base;
                    // Three dragon paths map to a different base name; every other entity uses its
                    // own path. For example, an entity id somemod:fire_dragon with suffix "hurt"
                    // is looked up as somemod:firedragon_adult_hurt.
                    switch (rl.m_135815_()) {
                        case "fire_dragon":
                            base = "firedragon_adult"; // sound name uses no underscore
                            break;
                        case "ice_dragon":
                            base = "icedragon_adult";
                            break;
                        case "lightning_dragon":
                            base = "lightningdragon_adult";
                            break;
                        default:
                            base = rl.m_135815_();
                    }
                    // The sound is searched in the same namespace as the entity, under
                    // "<base>_<suffix>".
                    ResourceLocation soundRl = ResourceLocation.fromNamespaceAndPath(rl.m_135827_(), base + "_" + suffix);
                    // The containsKey check makes an unregistered name yield null rather than
                    // whatever getValue returns for an unknown key.
                    if (!ForgeRegistries.SOUND_EVENTS.containsKey(soundRl)) return null;
                    return ForgeRegistries.SOUND_EVENTS.getValue(soundRl);
                } catch (Throwable e) { return null; }
            });
            // Suffixes are tried in the order given, and the first registered sound wins; for
            // example, if only "_damage" exists, "hurt" misses and "damage" is returned.
            if (found != null) return found;
        }
        return null;
    }

    @Nullable
    public static SoundEvent getHurtSound(Player player) {
        // No morph means no override at all; callers get null and keep the player's normal sound.
        EntityType<?> type = getMorphType(player);
        if (type == null) return null;
        // Order matters: the resolver's sound beats the static table, so an entry added with
        // registerHurtSound is only used when the resolver returns null or own sounds are
        // disabled.
        if (ownSoundsEnabled()) {
            SoundEvent own = MobSoundResolver.hurt(type, player.m_9236_());
            if (own != null) return own;
        }
        SoundEvent vanilla = HURT_SOUNDS.get(type);
        if (vanilla != null) return vanilla;
        // With own sounds disabled, only the static table is consulted, and the registry name
        // search is skipped.
        if (!ownSoundsEnabled()) return null;
        // The last fallback tries "<id>_hurt", then "_damage", then "_hit".
        return moddedSound(type, "hurt", "damage", "hit");
    }

    @Nullable
    public static SoundEvent getDeathSound(Player player) {
        // Death lookup follows the same three-step order as getHurtSound, with the suffixes "die"
        // and then "death".
        EntityType<?> type = getMorphType(player);
        if (type == null) return null;
        if (ownSoundsEnabled()) {
            SoundEvent own = MobSoundResolver.death(type, player.m_9236_());
            if (own != null) return own;
        }
        SoundEvent vanilla = DEATH_SOUNDS.get(type);
        if (vanilla != null) return vanilla;
        if (!ownSoundsEnabled()) return null;
        return moddedSound(type, "die", "death");
    }

    /** Swim/water sound of the current morph, or null. */
    @Nullable
    public static SoundEvent getSwimSound(Player player) {
        EntityType<?> type = getMorphType(player);
        if (type == null) return null;
        // Swim sounds have no static table, so disabling own sounds silences swim overrides for
        // every morph type, not only modded ones.
        if (!ownSoundsEnabled()) return null;
        return MobSoundResolver.swim(type, player.m_9236_());
    }

    @Nullable
    public static SoundEvent getAmbientSound(Player player) {
        EntityType<?> type = getMorphType(player);
        if (type == null) return null;
        // The setting blocks only types the resolver reports as modded; other types still get the
        // resolver's ambient sound either way.
        if (MobSoundResolver.isModded(type) && !ownSoundsEnabled()) return null;
        return MobSoundResolver.ambient(type, player.m_9236_());
    }

    /**
     * Same fallback as ownSoundsEnabled: a config read that throws counts as enabled.
     */
    public static boolean hurtSoundsEnabled() {
        try { return Config.HURT_SOUNDS.get(); }
        catch (Throwable ignored) { return true; }
    }

    // Hurt-sound dedupe: continuous damage plays its hurt sound at most once per
    // configured interval; other damage plays normally.
    private static final Map<Integer, Integer> LAST_CONTINUOUS_HURT_TICK = new ConcurrentHashMap<>();

    /** Returns true if this incoming-damage hurt sound should be suppressed (dedupe). */
    public static boolean shouldSuppressHurtSound(Player player, DamageSource source) {
        try {
            if (player == null || source == null) return false;
            // Only continuous damage is throttled.
            if (!isContinuousDamage(source)) return false;
            // The interval is in ticks and is compared against the player's f_19797_ counter. A
            // value of zero or less turns throttling off entirely.
            int interval = Config.HURT_SOUND_MIN_INTERVAL_TICKS.get();
            if (interval <= 0) return false;
            int now = player.f_19797_;
            Integer last = LAST_CONTINUOUS_HURT_TICK.get(player.m_19879_());
            // Worked example with interval 10: a sound played at tick 100 suppresses a hit at tick
            // 105 (5 < 10). A hit at tick 110 plays and becomes the new reference. Suppressed hits
            // do not move the stored tick, so the window always counts from the last sound
            // actually played.
            if (last != null && (now - last) < interval) return true; // swallow
            // The first continuous hit for a player has no stored tick, so it always plays and
            // starts the window.
            LAST_CONTINUOUS_HURT_TICK.put(player.m_19879_(), now);
            return false;
        } catch (Throwable t) { return false; }
    }

    /**
     * Counts as continuous when the source matches any of these nine damage types; every other
     * type bypasses the throttle.
     */
    private static boolean isContinuousDamage(DamageSource src) {
        return src.m_276093_(DamageTypes.f_268468_)
                || src.m_276093_(DamageTypes.f_268631_)
                || src.m_276093_(DamageTypes.f_268546_)
                || src.m_276093_(DamageTypes.f_268434_)
                || src.m_276093_(DamageTypes.f_268722_)
                || src.m_276093_(DamageTypes.f_268671_)
                || src.m_276093_(DamageTypes.f_268612_)
                || src.m_276093_(DamageTypes.f_268441_)
                || src.m_276093_(DamageTypes.f_268444_);
    }

    /** Drop per-player throttle/dedupe state. */
    public static void clearPlayer(int playerId) {
        // Callers must run this when a player's state should reset. Otherwise a stale tick or a
        // leftover served flag stays in these maps and affects that player's next hurt sound or
        // death.
        LAST_CONTINUOUS_HURT_TICK.remove(playerId);
        DEATH_SOUND_SERVED.remove(playerId);
    }

    // Players whose death sound has already been played.
    private static final Map<Integer, Boolean> DEATH_SOUND_SERVED = new ConcurrentHashMap<>();

    /**
     * The flag is set here and read once by consumeDeathSoundServed; any exception while setting
     * it is swallowed.
     */
    public static void markDeathSoundServed(Player player) {
        try { if (player != null) DEATH_SOUND_SERVED.put(player.m_19879_(), Boolean.TRUE); } catch (Throwable ignored) {}
    }

    /** Returns true if the death sound was already served (so it isn't played twice). Always clears. */
    public static boolean consumeDeathSoundServed(Player player) {
        try {
            if (player == null) return false;
            // Removing the key both answers the question and resets the flag. A second call for
            // the same death returns false unless markDeathSoundServed runs again in between.
            return DEATH_SOUND_SERVED.remove(player.m_19879_()) != null;
        } catch (Throwable ignored) { return false; }
    }

    /** Interval between ambient sounds for the current morph type. */
    public static int getAmbientInterval(Player player) {
        EntityType<?> type = getMorphType(player);
        // Zero stands for no morph; otherwise the value comes entirely from the resolver.
        if (type == null) return 0;
        return MobSoundResolver.ambientInterval(type, player.m_9236_());
    }

    @Nullable
    public static Float getSoundVolume(Player player) {
        EntityType<?> type = getMorphType(player);
        if (type == null) return null;
        // A table override wins even when own sounds are disabled; for example, a type mapped to
        // 2.0f returns 2.0f without checking the config.
        Float vanilla = SOUND_VOLUMES.get(type);
        if (vanilla != null) return vanilla;
        // Falls back to the resolver only for modded types with own sounds enabled, via
        // moddedVolume.
        return moddedVolume(type, player.m_9236_());
    }

    @Nullable
    public static Float getSoundPitch(Player player) {
        EntityType<?> type = getMorphType(player);
        if (type == null) return null;
        Float vanilla = SOUND_PITCHES.get(type);
        if (vanilla != null) return vanilla;
        return moddedPitch(type, player.m_9236_());
    }

    // Cache of resolved modded sounds, keyed by entity id and suffix.
    private static final Map<String, SoundEvent> MODDED_SOUND_CACHE = new ConcurrentHashMap<>();

    @Nullable
    private static Float moddedVolume(EntityType<?> type, Level level) {
        if (!ownSoundsEnabled()) return null;
        if (!MobSoundResolver.isModded(type)) return null;
        float v = MobSoundResolver.volume(type, level);
        // A resolver result of zero or less is treated as no override and becomes null, so callers
        // keep their default volume. moddedPitch applies the same rule.
        return v > 0f ? v : null;
    }

    @Nullable
    private static Float moddedPitch(EntityType<?> type, Level level) {
        if (!ownSoundsEnabled()) return null;
        if (!MobSoundResolver.isModded(type)) return null;
        float p = MobSoundResolver.pitch(type, level);
        // A pitch of 0f or below is reported as null rather than passed on.
        return p > 0f ? p : null;
    }

    @Nullable
    public static SoundEvent getFallSound(Player player) {
        EntityType<?> type = getMorphType(player);
        // Fall sounds do not check either sound setting, and have no modded fallback.
        return type != null ? FALL_SOUNDS.get(type) : null;
    }

    @Nullable
    private static EntityType<?> getMorphType(Player player) {
        // Yields null when the capability is absent, or when the capability or its current morph
        // is null. getCurrentMorph() is called twice, once in the filter and once in the map.
        return player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .filter(cap -> cap != null && cap.getCurrentMorph() != null)
                .map(cap -> cap.getCurrentMorph())
                .orElse(null);
    }

    // ===== Public API =====

    /** Public accessor for the modded sound lookup. */
    @Nullable
    public static SoundEvent moddedSoundPublic(EntityType<?> type, String... suffixes) {
        // Exposes the same cached, suffix-ordered registry search, including the dragon name
        // mapping and the skipping of types in the "minecraft" namespace.
        return moddedSound(type, suffixes);
    }

    /** Register a custom hurt sound for an entity type (e.g. a modded mob). */
    public static void registerHurtSound(EntityType<?> type, SoundEvent sound) {
        // Overwrites any existing entry, including one from the static block; the last
        // registration for a type wins.
        HURT_SOUNDS.put(type, sound);
    }

    /** Register a custom death sound for an entity type. */
    public static void registerDeathSound(EntityType<?> type, SoundEvent sound) {
        // Like registerHurtSound, this replaces any existing entry. getDeathSound still tries the
        // resolver before this table when own sounds are enabled.
        DEATH_SOUNDS.put(type, sound);
    }

    /** Get any available ambient sound. */
    @Nullable
    public static SoundEvent getAnyAmbientSound(Player player) {
        // Delegates unchanged, so it follows the same rule of blocking modded types while own
        // sounds are disabled.
        return getAmbientSound(player);
    }
}
