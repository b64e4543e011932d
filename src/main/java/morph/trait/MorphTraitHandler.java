/*
 * Keeps a per-entity-type table of traits and answers which traits a player's current morph
 * carries. getTraits merges manually registered traits with ones derived from entity data and
 * config, then caches the unmodifiable result per type under a stamp of four config lists, so a
 * config change forces re-derivation on the next lookup. getActiveTraits reads the morph from the
 * player capability and delegates to getTraits. Tick, damage, attack, apply and remove all fan out
 * over that list, logging each trait's Exception so that one failure does not stop the rest.
 * Registration does not touch COMBINED_CACHE, so changes to a type already looked up stay hidden
 * until invalidateCombinedCache or clear runs.
 */
package morph.trait;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import morph.Config;
import morph.EntityClassResolver;
import morph.MorphCapabilityProvider;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

public class MorphTraitHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Manually registered traits, held in mutable ArrayLists so addTraits can append. The trait
     * objects here, and the derived ones cached beside them, are the same instances handed to
     * every player morphed into that type.
     */
    private static final Map<EntityType<?>, List<MorphTrait>> ENTITY_TRAITS = new ConcurrentHashMap<>();
    /**
     * Per type, the config stamp the list was built under and the unmodifiable merged list.
     */
    private static final Map<EntityType<?>, CachedTraits> COMBINED_CACHE = new ConcurrentHashMap<>();
    // Unknown innate trait ids already warned about, so each is logged only once
    private static final Set<String> UNKNOWN_INNATE_LOGGED = ConcurrentHashMap.newKeySet();

    public static void registerTraits(EntityType<?> type, MorphTrait... traits) {
        // Replaces any earlier list for the type with a copy, so later changes to the caller's
        // array do not reach the table.
        ENTITY_TRAITS.put(type, new ArrayList<>(Arrays.asList(traits)));
        LOGGER.debug("Registered {} traits for {}", traits.length, type);
    }

    public static void registerTraits(EntityType<?> type, List<MorphTrait> traits) {
        ENTITY_TRAITS.put(type, new ArrayList<>(traits));
        LOGGER.debug("Registered {} traits for {}", traits.size(), type);
    }

    public static void addTraits(EntityType<?> type, MorphTrait... traits) {
        // Appends to the existing list or creates one, without filtering duplicates.
        List<MorphTrait> existing = ENTITY_TRAITS.computeIfAbsent(type, k -> new ArrayList<>());
        existing.addAll(Arrays.asList(traits));
        LOGGER.debug("Added {} traits for {}", traits.length, type);
    }

    /**
     * Stamp of every config list the derived traits depend on; empty when the
     * config cannot be read.
     */
    private static String traitConfigStamp() {
        try {
            // Joins each list with commas and the four lists with "|". For example, extra ["a:b"]
            // with the other three lists empty gives "a:b|||", so any edit to an entry changes the
            // stamp.
            return String.join(",", Config.FIRE_IMMUNE_EXTRA.get()) + "|"
                    + String.join(",", Config.FIRE_IMMUNE_NEVER.get()) + "|"
                    + String.join(",", morph.trait.InnateTraits.listOf(Config.INNATE_TRAITS.get())) + "|"
                    + String.join(",", morph.trait.InnateTraits.listOf(Config.INNATE_TRAITS_NEVER.get()));
        } catch (Throwable t) {
            // The fallback is a fixed value, so entries cached while the config is unreadable keep
            // matching until reading succeeds again.
            return "";
        }
    }

    private static List<? extends String> innateEntries() {
        try {
            return Config.INNATE_TRAITS.get();
        } catch (Throwable t) {
            // An unreadable config means no innate entries, so deriveDataTraits adds no innate
            // traits.
            return Collections.emptyList();
        }
    }

    private static List<? extends String> innateNever() {
        try {
            return Config.INNATE_TRAITS_NEVER.get();
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }

    /** True when the list holds an instance of the given trait class. */
    private static boolean hasTraitClass(List<MorphTrait> list, Class<?> traitClass) {
        // isInstance also matches subclasses of the given class.
        for (MorphTrait t : list) if (traitClass.isInstance(t)) return true;
        return false;
    }

    private static List<MorphTrait> deriveDataTraits(EntityType<?> type) {
        List<MorphTrait> out = new ArrayList<>();
        List<MorphTrait> manual = ENTITY_TRAITS.getOrDefault(type, Collections.emptyList());
        // A Throwable anywhere below ends derivation early but keeps the traits already added to
        // out.
        try {
            ResourceLocation key = EntityType.m_20613_(type);
            // The id is empty when the type has no registry key; the config fire lists and the
            // innate lookup are then skipped.
            String id = key != null ? key.toString() : "";
            boolean hasFireTrait = false;
            for (MorphTrait t : manual) if (t instanceof FireImmunityTrait) { hasFireTrait = true; break; }
            // Built-in fire immunity OR the FIRE_IMMUNE_EXTRA list, minus FIRE_IMMUNE_NEVER.
            boolean fireImmune = type.m_20672_();
            try {
                if (!id.isEmpty() && Config.FIRE_IMMUNE_EXTRA.get().contains(id)) fireImmune = true;
                // The never-list is applied after the extra list, so an id listed in both ends up
                // not fire immune.
                if (!id.isEmpty() && Config.FIRE_IMMUNE_NEVER.get().contains(id)) fireImmune = false;
            } catch (Throwable ignored) {}
            // FireImmunityTrait is not added again when a manual one exists.
            if (fireImmune && !hasFireTrait) out.add(new FireImmunityTrait());

            // Spider-family → web walking, unless a manual trait already provides it.
            boolean hasWebTrait = false;
            for (MorphTrait t : ENTITY_TRAITS.getOrDefault(type, Collections.emptyList()))
                if (t instanceof WebWalkerTrait) { hasWebTrait = true; break; }
            if (!hasWebTrait && isSpiderFamily(type)) out.add(new WebWalkerTrait());

            // Config-driven innate traits: never-list excludes, unknown ids warn once,
            // trait classes already present are skipped.
            if (!id.isEmpty()) {
                // MorphTraitRegistry.create logs an error on every unknown id, while
                // UNKNOWN_INNATE_LOGGED keeps this warning to the first time an id is seen.
                for (String tid : morph.trait.InnateTraits.traitIdsFor(id, innateEntries(), innateNever())) {
                    MorphTrait t = MorphTraitRegistry.create(tid);
                    if (t == null) {
                        if (UNKNOWN_INNATE_LOGGED.add(tid))
                            LOGGER.warn("[MorphTrait] innateTraits icinde bilinmeyen trait: '{}' (yok sayildi)", tid);
                        continue;
                    }
                    // The duplicate check looks at both the manual list and the traits derived so
                    // far, so a class named twice in config is added once.
                    if (hasTraitClass(manual, t.getClass()) || hasTraitClass(out, t.getClass())) continue;
                    out.add(t);
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * True when the morph is spider-family per EntityClassResolver; any failure
     * reads as non-spider.
     */
    private static boolean isSpiderFamily(EntityType<?> type) {
        try {
            // Passes null as the second argument; any Throwable reads as not spider-family.
            return EntityClassResolver.isSpiderFamily(type, null);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean playerHasTrait(Player player, Class<? extends MorphTrait> traitClass) {
        // Null arguments and any Throwable during lookup both answer false.
        if (player == null || traitClass == null) return false;
        try {
            for (MorphTrait trait : getActiveTraits(player)) {
                if (traitClass.isInstance(trait)) return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Whether an entity type's traits include the given trait class. */
    public static boolean hasTrait(EntityType<?> type, Class<? extends MorphTrait> traitClass) {
        // traitClass is not null-checked here, so it must be non-null for a non-null type.
        if (type == null) return false;
        for (MorphTrait t : getTraits(type)) {
            if (traitClass.isInstance(t)) return true;
        }
        return false;
    }

    public static List<MorphTrait> getTraits(EntityType<?> type) {
        if (type == null) return Collections.emptyList();
        // Derived traits depend on config lists → the cache is stamp-bound:
        // a config change re-derives instead of trusting a stale list.
        String stamp = traitConfigStamp();
        CachedTraits cached = COMBINED_CACHE.get(type);
        // A hit needs an equal stamp; an old stamp falls through and the entry is rebuilt and
        // overwritten below.
        if (cached != null && cached.stamp().equals(stamp)) return cached.traits();
        List<MorphTrait> manual = ENTITY_TRAITS.get(type);
        List<MorphTrait> auto = deriveDataTraits(type);
        // The capacity is the exact total: manual size, or 0 when none are registered, plus the
        // derived count.
        List<MorphTrait> combined = new ArrayList<>((manual == null ? 0 : manual.size()) + auto.size());
        if (manual != null) combined.addAll(manual);
        combined.addAll(auto); // derived: fire/web/innate
        // Wrapped unmodifiable so callers cannot alter the list that later lookups share.
        combined = Collections.unmodifiableList(combined);
        COMBINED_CACHE.put(type, new CachedTraits(stamp, combined));
        return combined;
    }

    public static List<MorphTrait> getActiveTraits(Player player) {
        // A new list per call; it stays empty when the capability is absent or no morph is set.
        List<MorphTrait> traits = new ArrayList<>();

        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> morphType = cap.getCurrentMorph();
            if (morphType != null) traits.addAll(getTraits(morphType));
        });

        return traits;
    }

    public static void tickTraits(Player player) {
        getActiveTraits(player).forEach(trait -> {
            // Only Exception is caught; an Error from a trait propagates out of the tick.
            try { trait.onTick(player); }
            catch (Exception e) { LOGGER.error("Error ticking trait {} for player {}", trait.getType(), player.m_7755_().getString(), e); }
        });
    }

    /**
     * The type is passed in rather than read from the capability, so callers choose which morph's
     * traits to apply.
     */
    public static void applyTraits(Player player, EntityType<?> type) {
        List<MorphTrait> traits = getTraits(type);
        LOGGER.debug("Applying {} traits for player {}", traits.size(), player.m_7755_().getString());
        traits.forEach(trait -> {
            try { trait.onApply(player); }
            catch (Exception e) { LOGGER.error("Error applying trait {}", trait.getType(), e); }
        });
    }

    /**
     * As with applyTraits, the caller supplies the type, e.g. the morph being left.
     */
    public static void removeTraits(Player player, EntityType<?> type) {
        List<MorphTrait> traits = getTraits(type);
        LOGGER.debug("Removing {} traits for player {}", traits.size(), player.m_7755_().getString());
        traits.forEach(trait -> {
            try { trait.onRemove(player); }
            catch (Exception e) { LOGGER.error("Error removing trait {}", trait.getType(), e); }
        });
    }

    public static boolean onDamage(Player player, DamageSource source, float amount) {
        for (MorphTrait trait : getActiveTraits(player)) {
            try {
                // The first trait returning true decides, and later traits are not asked; a
                // throwing trait is logged and the loop moves on.
                if (trait.onDamage(player, source, amount)) return true;
            } catch (Exception e) { LOGGER.error("Error in trait damage handler", e); }
        }
        return false;
    }

    public static void onAttack(Player player, Entity target) {
        getActiveTraits(player).forEach(trait -> {
            try { trait.onAttack(player, target); }
            catch (Exception e) { LOGGER.error("Error in trait attack handler", e); }
        });
    }

    /**
     * Empties both the manual table and the cache, while invalidateCombinedCache keeps
     * registrations and forces rebuilds.
     */
    public static void clear() {
        ENTITY_TRAITS.clear();
        COMBINED_CACHE.clear();
    }

    public static void invalidateCombinedCache() {
        COMBINED_CACHE.clear();
    }

    public static int getRegisteredEntityCount() {
        return ENTITY_TRAITS.size();
    }

    /**
     * Pairs a cached list with the config stamp it was built under.
     */
    private record CachedTraits(String stamp, List<MorphTrait> traits) {}
}
