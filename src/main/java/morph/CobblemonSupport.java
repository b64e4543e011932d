/*
 * Connects the morph system to the Cobblemon mod, reaching every Cobblemon class by reflection and
 * wrapping those lookups in catch-all blocks that fall back to neutral values such as null, "",
 * -1, 70 or false. It builds variant NBT of the shape {Pokemon: {...}, PoseType: "..."} from
 * entities, Pokemon objects or species ids, and reads species data (types, base stats, abilities,
 * learnset moves, hitboxes) into concurrent caches keyed by the species id string.
 * CobblemonAbilityPolicy turns that data into combat numbers, which the damage hooks, the species
 * attacks and the special skills run on the server. The disguise entity's pose and model
 * animations are driven from the player's state. Static maps keyed by entity id keep per-player
 * state until the matching clear method is called, and init() subscribes to Cobblemon events so
 * that capture, evolution, fossil revival, trade and battle victory all end in unlockFor.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Has only static members, so the caches and per-player maps below are shared by every caller in
 * the JVM.
 */
public final class CobblemonSupport {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Serves as the mod id for isLoaded, the namespace for every species and model lookup, and the
     * namespace that isCobblemonType compares against.
     */
    public static final String COBBLEMON_NS = "cobblemon";
    /**
     * Used only by variantKey, where the colon becomes an underscore to give the default key
     * "cobblemon_pokemon".
     */
    private static final String POKEMON_TYPE_ID = "cobblemon:pokemon";

    private CobblemonSupport() {}

    /**
     * Any Throwable from ModList counts as "not loaded", so callers such as init never see an
     * exception from this check.
     */
    public static boolean isLoaded() {
        try {
            return ModList.get() != null && ModList.get().isLoaded(COBBLEMON_NS);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * True only when the namespace string taken from the type's registry key equals the Cobblemon
     * namespace, so every species type under that namespace matches, including the shared
     * "pokemon" type.
     */
    public static boolean isCobblemonType(EntityType<?> type) {
        if (type == null) return false;
        ResourceLocation key = EntityType.m_20613_(type);
        return key != null && COBBLEMON_NS.equals(key.m_135827_());
    }

    /**
     * Fetches the single shared Cobblemon entity type that every unlocked variant is wrapped in. A
     * throw during the lookup gives null, and unlockFor then does nothing.
     */
    public static EntityType<?> pokemonType() {
        try {
            return ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.fromNamespaceAndPath(COBBLEMON_NS, "pokemon"));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads the Species string from the nested "Pokemon" compound of full entity NBT. Callers
     * treat an empty result as "no species", and a null tag gives "" directly.
     */
    public static String speciesIdFromEntityNbt(CompoundTag entityNbt) {
        if (entityNbt == null) return "";
        return entityNbt.m_128469_("Pokemon").m_128461_("Species");
    }

    /**
     * Strips everything up to the first colon, so "cobblemon:some_species" becomes "some_species"
     * and an unprefixed "some_species" is returned as is. A null or empty input gives "". Every
     * registry lookup passes its result to fromNamespaceAndPath under the Cobblemon namespace.
     */
    public static String speciesPath(String speciesId) {
        if (speciesId == null || speciesId.isEmpty()) return "";
        int idx = speciesId.indexOf(':');
        return idx >= 0 ? speciesId.substring(idx + 1) : speciesId;
    }

    /**
     * Serializes the whole entity and keeps only its "Pokemon" compound and PoseType, defaulting
     * PoseType to "STAND" when the entity has none. It returns null when the Pokemon compound is
     * empty or has no Species, and also when serialization throws. The two-key result is the shape
     * that displayName, variantKey and variantDimensions read.
     */
    public static CompoundTag buildVariantNbtFromEntity(Entity entity) {
        try {
            CompoundTag full = entity.m_20240_(new CompoundTag());
            CompoundTag pokemonNbt = full.m_128469_("Pokemon");
            if (pokemonNbt.m_128456_() || pokemonNbt.m_128461_("Species").isEmpty()) return null;
            CompoundTag out = new CompoundTag();
            out.m_128365_("Pokemon", pokemonNbt);
            if (full.m_128441_("PoseType")) out.m_128359_("PoseType", full.m_128461_("PoseType"));
            else out.m_128359_("PoseType", "STAND");
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Calls the Pokemon object's public saveToNBT(CompoundTag) by reflection into a fresh
     * compound. A missing Species or any reflection failure gives null. The pose is always "STAND"
     * because a bare Pokemon carries no entity pose. All five event handlers build their unlock
     * NBT through this method.
     */
    public static CompoundTag buildVariantNbtFromPokemon(Object pokemon) {
        try {
            CompoundTag pokemonNbt = new CompoundTag();
            Method save = pokemon.getClass().getMethod("saveToNBT", CompoundTag.class);
            save.invoke(pokemon, pokemonNbt);
            if (pokemonNbt.m_128461_("Species").isEmpty()) return null;
            CompoundTag out = new CompoundTag();
            out.m_128365_("Pokemon", pokemonNbt);
            out.m_128359_("PoseType", "STAND");
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Adds the Cobblemon namespace when the id has no colon, but speciesPath strips the namespace
     * again before the lookup, so the lookup always happens under "cobblemon:" (for example
     * "other:foo" looks up "cobblemon:foo"). A default Pokemon is then constructed, its species is
     * set, and it is serialized through buildVariantNbtFromPokemon. setSpecies is looked up by the
     * species object's exact runtime class, and a lookup failure gives null.
     */
    public static CompoundTag buildVariantNbtFromSpecies(String speciesId) {
        try {
            String id = speciesId.contains(":") ? speciesId : COBBLEMON_NS + ":" + speciesId;
            Class<?> regCls = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonSpecies");
            Object registry = regCls.getField("INSTANCE").get(null);
            Object species = regCls.getMethod("getByIdentifier", ResourceLocation.class)
                .invoke(registry, ResourceLocation.fromNamespaceAndPath(COBBLEMON_NS, speciesPath(id)));
            if (species == null) return null;
            Class<?> pokemonCls = Class.forName("com.cobblemon.mod.common.pokemon.Pokemon");
            Object pokemon = pokemonCls.getDeclaredConstructor().newInstance();
            pokemonCls.getMethod("setSpecies", species.getClass()).invoke(pokemon, species);
            return buildVariantNbtFromPokemon(pokemon);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Performs the same registry lookup as speciesFor and is true only when getByIdentifier
     * returns an object. Null, empty or failing input gives false.
     */
    public static boolean isKnownSpecies(String speciesId) {
        if (speciesId == null || speciesId.isEmpty()) return false;
        try {
            Class<?> regCls = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonSpecies");
            Object registry = regCls.getField("INSTANCE").get(null);
            Object species = regCls.getMethod("getByIdentifier", ResourceLocation.class)
                .invoke(registry, ResourceLocation.fromNamespaceAndPath(COBBLEMON_NS, speciesPath(speciesId)));
            return species != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Tries the translation key "cobblemon.species.<path>.name" first. A resolved string equal to
     * the key itself, or an empty one, counts as untranslated and falls through to title-casing
     * the path.
     */
    public static String speciesName(String speciesId) {
        String path = speciesPath(speciesId);
        if (path.isEmpty()) return "";
        String key = "cobblemon.species." + path + ".name";
        String translated = Component.m_237115_(key).getString();
        if (translated != null && !translated.equals(key) && !translated.isEmpty()) return translated;
        // No translation available: title-case the species path
        String[] words = path.replace('_', ' ').split(" ");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (w.isEmpty()) continue;
            sb.append(Character.toUpperCase(w.charAt(0)));
            if (w.length() > 1) sb.append(w.substring(1));
            sb.append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Prefers the species stored in the variant NBT and prefixes "Shiny " when isShiny holds.
     * Without NBT species it falls back to the entity type's key path, treated as a species path,
     * except for the generic "pokemon" type, which has no species of its own. "" means no name
     * could be derived, and nameOrFallback relies on that.
     */
    public static String displayName(EntityType<?> type, CompoundTag variantNbt) {
        if (variantNbt != null) {
            CompoundTag pokemonNbt = variantNbt.m_128469_("Pokemon");
            String species = pokemonNbt.m_128461_("Species");
            if (!species.isEmpty()) {
                String name = speciesName(species);
                if (isShiny(pokemonNbt)) name = "Shiny " + name;
                if (!name.isEmpty()) return name;
            }
        }
        if (type != null) {
            ResourceLocation key = EntityType.m_20613_(type);
            if (key != null && !key.m_135815_().equals("pokemon")) {
                String name = speciesName(COBBLEMON_NS + ":" + key.m_135815_());
                if (!name.isEmpty()) return name;
            }
        }
        return "";
    }

    /**
     * Maps a species id to an unmodifiable set of morph abilities, with null ids stored under "".
     * Entries are never removed, so whatever the first lookup yields for a key is reused for the
     * life of the JVM.
     */
    private static final Map<String, Set<MorphAbility>> ABILITY_CACHE = new ConcurrentHashMap<>();

    /**
     * Caches national Pokedex numbers, with -1 stored for unknown species or failed lookups.
     */
    private static final Map<String, Integer> POKEDEX_CACHE = new ConcurrentHashMap<>();

    /**
     * Caches the base Speed stat, with 70 stored whenever the species or its stat cannot be read.
     */
    private static final Map<String, Integer> SPEED_STAT_CACHE = new ConcurrentHashMap<>();

    /**
     * Caches five base stats in the fixed slot order HP, ATTACK, DEFENCE, SPECIAL_ATTACK,
     * SPECIAL_DEFENCE. Unreadable slots stay 0.
     */
    private static final Map<String, int[]> STAT_CACHE = new ConcurrentHashMap<>();

    /**
     * Caches the raw (unnormalized) name of the first ability found for a species, or "" when
     * there is none.
     */
    private static final Map<String, String> ABILITY_NAME_CACHE = new ConcurrentHashMap<>();

    /**
     * Maps a player entity id to the species id last seen by playCryOnSpeciesChange. "" means the
     * player was seen unmorphed, and clearCryState removes the entry.
     */
    private static final Map<Integer, String> LAST_CRY_SPECIES = new ConcurrentHashMap<>();

    /**
     * Not cached: each call repeats the reflective registry lookup. Each type getter has its own
     * try, so a missing or throwing secondary getter still leaves the primary type in the set.
     * Names are lower-cased with Locale.ROOT. The result is a HashSet with no primary-first order,
     * so callers that need order pass it through CobblemonAbilityPolicy.orderedTypes.
     */
    public static Set<String> elementalTypes(String speciesId) {
        Set<String> out = new HashSet<>();
        if (speciesId == null || speciesId.isEmpty()) return out;
        try {
            Class<?> regCls = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonSpecies");
            Object registry = regCls.getField("INSTANCE").get(null);
            Object species = regCls.getMethod("getByIdentifier", ResourceLocation.class)
                .invoke(registry, ResourceLocation.fromNamespaceAndPath(COBBLEMON_NS, speciesPath(speciesId)));
            if (species == null) return out;
            for (String getter : new String[]{"getPrimaryType", "getSecondaryType"}) {
                try {
                    Object type = species.getClass().getMethod(getter).invoke(species);
                    if (type == null) continue;
                    String name = (String) type.getClass().getMethod("getName").invoke(type);
                    if (name != null && !name.isEmpty()) out.add(name.toLowerCase(Locale.ROOT));
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Converts the policy's passive names for the species' types into MorphAbility constants.
     * valueOf throws for a name with no constant, and such names are dropped one by one without
     * affecting the others. The unmodifiable set is cached per id.
     */
    public static Set<MorphAbility> abilitiesForSpecies(String speciesId) {
        String key = speciesId == null ? "" : speciesId;
        return ABILITY_CACHE.computeIfAbsent(key, k -> {
            Set<MorphAbility> out = EnumSet.noneOf(MorphAbility.class);
            for (String name : CobblemonAbilityPolicy.morphPassivesForTypes(elementalTypes(k))) {
                try { out.add(MorphAbility.valueOf(name)); } catch (Throwable ignored) {}
            }
            return Collections.unmodifiableSet(out);
        });
    }

    /**
     * Derives the passive from the species' first ability name via the policy, so two species that
     * share that ability share the passive.
     */
    public static CobblemonAbilityPolicy.Passive speciesPassive(String speciesId) {
        return CobblemonAbilityPolicy.passiveFor(pokemonAbility(speciesId));
    }

    /**
     * Produces the normalized form of the first ability, for example "Water Absorb" becomes
     * "waterabsorb", which is the form ABSORB_ABILITIES stores.
     */
    public static String speciesAbilityName(String speciesId) {
        return normalizeAbility(pokemonAbility(speciesId));
    }

    /**
     * The policy receives the bare path (no namespace) together with the species' type set.
     */
    public static CobblemonAbilityPolicy.Skill speciesSkill(String speciesId) {
        return CobblemonAbilityPolicy.skillFor(speciesPath(speciesId), elementalTypes(speciesId));
    }

    /**
     * Immunity depends on both the elemental types and the raw first ability name.
     */
    public static boolean isImmuneToElement(String speciesId, String element) {
        return CobblemonAbilityPolicy.isImmune(elementalTypes(speciesId), pokemonAbility(speciesId), element);
    }

    /**
     * Keyed by "species|FormId|shiny-flag|ScaleModifier". Only non-null results are stored, so a
     * failed computation is retried on the next call.
     */
    private static final Map<String, EntityDimensions> DIM_CACHE = new ConcurrentHashMap<>();

    /**
     * Example key: species "cobblemon:foo" with FormId "alola", not shiny and ScaleModifier 1.5
     * gives "cobblemon:foo|alola||1.5". Shiny and form are part of the key even though only form
     * and scale change the computed size.
     */
    public static EntityDimensions variantDimensions(CompoundTag variantNbt) {
        if (variantNbt == null) return null;
        CompoundTag pokemonNbt = variantNbt.m_128469_("Pokemon");
        if (pokemonNbt.m_128456_()) return null;
        String species = pokemonNbt.m_128461_("Species");
        String cacheKey = species + "|" + pokemonNbt.m_128461_("FormId") + "|"
            + (isShiny(pokemonNbt) ? "shiny" : "") + "|" + pokemonNbt.m_128457_("ScaleModifier");
        EntityDimensions cached = DIM_CACHE.get(cacheKey);
        if (cached != null) return cached;
        EntityDimensions computed = computeVariantDimensions(species, pokemonNbt);
        if (computed != null) DIM_CACHE.put(cacheKey, computed);
        return computed;
    }

    /**
     * A ScaleModifier outside (0.01, 100], including an absent or zero value, is replaced by 1.
     * When a form is found and returns EntityDimensions, the factor is form baseScale times
     * scaleMod; for example baseScale 2 and scaleMod 1.5 pass 3.0 to m_20388_. Without a usable
     * form, the species-level hitbox is scaled by scaleMod alone, and null means no hitbox could
     * be read.
     */
    private static EntityDimensions computeVariantDimensions(String species, CompoundTag pokemonNbt) {
        EntityDimensions raw = speciesHitbox(species);
        float scaleMod = pokemonNbt.m_128457_("ScaleModifier");
        if (scaleMod <= 0.01f || scaleMod > 100f) scaleMod = 1f;
        Object form = speciesForm(species, pokemonNbt);
        if (form == null) return raw != null ? raw.m_20388_(scaleMod) : null;
        Object hitbox = invoke(form, "getHitbox");
        if (hitbox instanceof EntityDimensions dims) {
            float baseScale = (float) num(invoke(form, "getBaseScale"));
            if (baseScale <= 0.01f || baseScale > 100f) baseScale = 1f;
            return dims.m_20388_(baseScale * scaleMod);
        }
        return raw != null ? raw.m_20388_(scaleMod) : null;
    }

    // Resolves the form by aspects, then by FormId, falling back to the standard form
    private static Object speciesForm(String speciesId, CompoundTag pokemonNbt) {
        try {
            Object species = speciesFor(speciesId);
            if (species == null) return null;
            // A LinkedHashSet keeps the aspects in their NBT order, and empty strings are skipped.
            Set<String> aspects = new LinkedHashSet<>();
            if (pokemonNbt.m_128423_("Aspects") instanceof ListTag list) {
                for (int i = 0; i < list.size(); i++) {
                    String a = list.m_128778_(i);
                    if (a != null && !a.isEmpty()) aspects.add(a);
                }
            }
            // getForm(Set) is tried only when at least one aspect exists. invoke turns a missing
            // method or a throw into null, so the FormId search below still runs.
            Object form = aspects.isEmpty() ? null
                : invoke(species, "getForm", java.util.Set.class, aspects);
            if (form == null) {
                String formId = pokemonNbt.m_128461_("FormId");
                if (formId != null && !formId.isEmpty()) {
                    Object forms = invoke(species, "getForms");
                    if (forms instanceof Iterable<?> it) {
                        for (Object candidate : it) {
                            Object name = invoke(candidate, "getName");
                            // FormId is matched case-insensitively against each form's getName,
                            // and the first match wins; non-string names are skipped.
                            if (name instanceof String s && s.equalsIgnoreCase(formId)) {
                                form = candidate;
                                break;
                            }
                        }
                    }
                }
            }
            // getStandardForm is the last resort; if it fails too, null tells
            // computeVariantDimensions to use the species hitbox.
            if (form == null) form = invoke(species, "getStandardForm");
            return form;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the species-level hitbox only when getHitbox yields an EntityDimensions instance.
     * Unknown species, other return types and failures give null.
     */
    public static EntityDimensions speciesHitbox(String speciesId) {
        try {
            Object species = speciesFor(speciesId);
            if (species == null) return null;
            Object hitbox = species.getClass().getMethod("getHitbox").invoke(species);
            if (!(hitbox instanceof EntityDimensions dims)) return null;
            return dims;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Same value as animationSpeedMultiplier, so walk animation speed follows the base Speed stat
     * exactly as movement speed does.
     */
    public static float walkAnimSpeedScale(String speciesId) {
        return animationSpeedMultiplier(speciesId);
    }

    /**
     * The swing scale comes from the policy keyed on the full species id and is independent of the
     * Speed stat.
     */
    public static float walkAnimPhaseScale(String speciesId) {
        return (float) CobblemonAbilityPolicy.walkSwingScale(speciesId);
    }

    /**
     * Holds, per player entity id, the fractional extra animation ticks carried from one call to
     * the next.
     */
    private static final Map<Integer, Float> ANIM_SCALE_REMAINDER = new ConcurrentHashMap<>();

    // Speeds up or slows down the model animation by accumulating fractional extra ticks
    public static void applyAnimationTimeScale(Player player, LivingEntity fake, float scale) {
        if (player == null || fake == null) return;
        try {
            // Scales within 0.005 of 1 are treated as normal speed, and any carried remainder is
            // dropped so a later scale change starts clean.
            if (Math.abs(scale - 1f) < 0.005f) {
                ANIM_SCALE_REMAINDER.remove(player.m_19879_());
                return;
            }
            Method getDelegate = fake.getClass().getMethod("getDelegate");
            Object delegate = getDelegate.invoke(fake);
            if (delegate == null) return;
            Class<?> stateClass = delegate.getClass();
            Method getSecs = stateClass.getMethod("getAnimationSeconds");
            Method updateAge = stateClass.getMethod("updateAge", int.class);
            float secs = ((Number) getSecs.invoke(delegate)).floatValue();
            // Converts the model's animation seconds to whole ticks at 20 per second, so 2.43 s
            // becomes tick 49.
            int age = Math.round(secs * 20f);
            // Example at scale 1.3: the remainder goes 0.3, 0.6, 0.9 and then 1.2 on the fourth
            // call, which bumps the age by 1 and leaves 0.2. At scale 0.5 the remainder reaches
            // -1.0 on the second call, and the age steps back by one tick, never below 0. The
            // (int) cast truncates toward zero, so positive and negative remainders behave alike.
            float remainder = ANIM_SCALE_REMAINDER.getOrDefault(player.m_19879_(), 0f) + (scale - 1f);
            int bump = (int) remainder;
            if (bump != 0) {
                remainder -= bump;
                updateAge.invoke(delegate, Math.max(0, age + bump));
            }
            ANIM_SCALE_REMAINDER.put(player.m_19879_(), remainder);
        } catch (Throwable ignored) {}
    }

    /**
     * Removes a player's carried remainder; without this call the entry stays in the map under
     * that entity id.
     */
    public static void clearAnimScale(int playerId) {
        ANIM_SCALE_REMAINDER.remove(playerId);
    }

    /**
     * Returns -1 for unknown species, for a non-numeric Pokedex value or when reflection fails,
     * and the -1 is cached like any other result.
     */
    public static int pokedexNumber(String speciesId) {
        String key = speciesId == null ? "" : speciesId;
        return POKEDEX_CACHE.computeIfAbsent(key, k -> {
            try {
                Class<?> regCls = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonSpecies");
                Object registry = regCls.getField("INSTANCE").get(null);
                Object species = regCls.getMethod("getByIdentifier", ResourceLocation.class)
                    .invoke(registry, ResourceLocation.fromNamespaceAndPath(COBBLEMON_NS, speciesPath(k)));
                if (species == null) return -1;
                Object num = species.getClass().getMethod("getNationalPokedexNumber").invoke(species);
                return num instanceof Number n ? n.intValue() : -1;
            } catch (Throwable t) {
                return -1;
            }
        }).intValue();
    }

    /**
     * Shared registry lookup that always resolves under the Cobblemon namespace via speciesPath. A
     * null or empty id, or any reflection failure, gives null.
     */
    private static Object speciesFor(String speciesId) {
        if (speciesId == null || speciesId.isEmpty()) return null;
        try {
            Class<?> regCls = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonSpecies");
            Object registry = regCls.getField("INSTANCE").get(null);
            return regCls.getMethod("getByIdentifier", ResourceLocation.class)
                .invoke(registry, ResourceLocation.fromNamespaceAndPath(COBBLEMON_NS, speciesPath(speciesId)));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Falls back to 70 when the species is unknown, when getBaseStats is not a Map or when the
     * SPEED entry is not a Number. Those fallbacks are cached too. The Map is keyed by the
     * Cobblemon Stats enum, so the key is built with Enum.valueOf on that class.
     */
    public static int baseSpeedStat(String speciesId) {
        String key = speciesId == null ? "" : speciesId;
        return SPEED_STAT_CACHE.computeIfAbsent(key, k -> {
            try {
                Object species = speciesFor(k);
                if (species == null) return 70;
                Object baseStats = species.getClass().getMethod("getBaseStats").invoke(species);
                if (baseStats instanceof Map<?, ?> map) {
                    Class<?> statsEnum = Class.forName("com.cobblemon.mod.common.api.pokemon.stats.Stats");
                    Object speedStat = Enum.valueOf((Class) statsEnum, "SPEED");
                    Object v = map.get(speedStat);
                    if (v instanceof Number n) return n.intValue();
                }
                return 70;
            } catch (Throwable t) {
                return 70;
            }
        }).intValue();
    }

    /**
     * The species' base Speed (70 when unknown) is turned into a movement factor by the policy.
     */
    public static double movementSpeedMultiplier(String speciesId) {
        int stat = baseSpeedStat(speciesId);
        return CobblemonAbilityPolicy.speedMultiplier(stat);
    }

    /**
     * Identical to movementSpeedMultiplier, narrowed to float for animation code.
     */
    public static float animationSpeedMultiplier(String speciesId) {
        return (float) movementSpeedMultiplier(speciesId);
    }

    /**
     * The flight speed comes from the same base Speed stat, passed through a separate policy
     * curve.
     */
    public static float flightSpeedValue(String speciesId) {
        int stat = baseSpeedStat(speciesId);
        return CobblemonAbilityPolicy.flightSpeed(stat);
    }

    /**
     * Fills the cache with a plain get and put rather than computeIfAbsent, so two threads can
     * both compute a missing entry and the last put wins. Speed is not stored here; baseSpeedStat
     * handles it. Any other statName returns 0, and a null statName makes the switch throw.
     */
    public static int baseStat(String speciesId, String statName) {
        String key = speciesId == null ? "" : speciesId;
        int[] stats = STAT_CACHE.get(key);
        if (stats == null) {
            stats = new int[5];
            try {
                Object species = speciesFor(key);
                if (species != null) {
                    Object baseStats = species.getClass().getMethod("getBaseStats").invoke(species);
                    if (baseStats instanceof Map<?, ?> map) {
                        Class<?> statsEnum = Class.forName("com.cobblemon.mod.common.api.pokemon.stats.Stats");
                        // Each stat constant is resolved in its own try, so one missing enum name
                        // leaves only that slot at 0.
                        final String[] names = {"HP", "ATTACK", "DEFENCE", "SPECIAL_ATTACK", "SPECIAL_DEFENCE"};
                        for (int i = 0; i < names.length; i++) {
                            try {
                                Object stat = Enum.valueOf((Class) statsEnum, names[i]);
                                Object v = map.get(stat);
                                if (v instanceof Number n) stats[i] = n.intValue();
                            } catch (Throwable ignored) {}
                        }
                    }
                }
            } catch (Throwable ignored) {}
            STAT_CACHE.put(key, stats);
        }
        return switch (statName) {
            case "HP" -> stats[0];
            case "ATTACK" -> stats[1];
            case "DEFENCE" -> stats[2];
            case "SPECIAL_ATTACK" -> stats[3];
            case "SPECIAL_DEFENCE" -> stats[4];
            default -> 0;
        };
    }

    /**
     * Example: base HP 100 gives 10 + 100 × 0.25 = 35. A base HP of 0 or less, meaning no stat
     * could be read, returns -1 as a "no data" signal rather than a health value.
     */
    public static float maxHealthForSpecies(String speciesId) {
        int hp = baseStat(speciesId, "HP");
        if (hp <= 0) return -1f;
        return 10f + hp * 0.25f;
    }

    /**
     * Example: base Attack 120 gives 1 + 120 / 40 = 4. The value -1 signals that no Attack stat
     * was available.
     */
    public static float attackDamageForSpecies(String speciesId) {
        int atk = baseStat(speciesId, "ATTACK");
        if (atk <= 0) return -1f;
        return 1f + atk / 40f;
    }

    /**
     * Example: base Defence 100 gives 4 armor. Unknown species read 0 and so get 0 armor.
     */
    public static float armorForSpecies(String speciesId) {
        return baseStat(speciesId, "DEFENCE") / 25f;
    }

    /**
     * Example: base Special Defence 80 gives 2 toughness. Unknown species get 0.
     */
    public static float armorToughnessForSpecies(String speciesId) {
        return baseStat(speciesId, "SPECIAL_DEFENCE") / 40f;
    }

    /**
     * The conversion from base Special Attack to a factor lives in the policy; unknown species
     * pass 0.
     */
    public static float specialAttackMultiplier(String speciesId) {
        return CobblemonAbilityPolicy.specialAttackFactor(baseStat(speciesId, "SPECIAL_ATTACK"));
    }

    /**
     * Walks the species' ability pool in iteration order and returns the first non-empty template
     * name. getDisplayName is tried only when getName throws, not when it returns an empty string.
     * Unknown species and failures cache "".
     */
    public static String pokemonAbility(String speciesId) {
        String key = speciesId == null ? "" : speciesId;
        return ABILITY_NAME_CACHE.computeIfAbsent(key, k -> {
            try {
                Object species = speciesFor(k);
                if (species == null) return "";
                Object pool = species.getClass().getMethod("getAbilities").invoke(species);
                if (!(pool instanceof Iterable<?> it)) return "";
                for (Object potential : it) {
                    Object template = potential.getClass().getMethod("getTemplate").invoke(potential);
                    if (template == null) continue;
                    try {
                        Object name = template.getClass().getMethod("getName").invoke(template);
                        if (name instanceof String s && !s.isEmpty()) return s;
                    } catch (Throwable t2) {
                        try {
                            Object dn = template.getClass().getMethod("getDisplayName").invoke(template);
                            if (dn instanceof String s && !s.isEmpty()) return s;
                        } catch (Throwable ignored) {}
                    }
                }
                return "";
            } catch (Throwable t) {
                return "";
            }
        });
    }

    /**
     * Lower-cases with Locale.ROOT and then removes every character outside a-z and 0-9, so
     * "Flash-Fire" and "Flash Fire" both become "flashfire". Null gives "".
     */
    public static String normalizeAbility(String raw) {
        if (raw == null) return "";
        return raw.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Only three normalized ability names act on hit: "static" adds one effect for 60 ticks,
     * "poisonpoint" adds another for 80 ticks, both at amplifier 0, and "flamebody" calls m_20254_
     * with 3. Every other ability does nothing.
     */
    public static void applyAbilityHitEffects(LivingEntity target, String speciesId) {
        if (target == null) return;
        switch (normalizeAbility(pokemonAbility(speciesId))) {
            case "static" -> target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0));
            case "poisonpoint" -> target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 80, 0));
            case "flamebody" -> target.m_20254_(3);
            default -> {}
        }
    }

    /**
     * Holds normalized ability names. Membership only gates absorbsDamage; the immunity itself is
     * still decided by the policy.
     */
    private static final Set<String> ABSORB_ABILITIES = Set.of(
        "waterabsorb", "dryskin", "stormdrain",
        "voltabsorb", "lightningrod",
        "motordrive", "sapsipper", "flashfire"
    );

    /**
     * All three conditions must hold: the ability is in ABSORB_ABILITIES, the source maps to an
     * element, and the policy reports immunity. A species immune through its types alone therefore
     * returns false here, even though damageMultiplier gives it 0.
     */
    public static boolean absorbsDamage(String speciesId, DamageSource src) {
        if (src == null) return false;
        String ability = speciesAbilityName(speciesId);
        if (ability.isEmpty() || !ABSORB_ABILITIES.contains(ability)) return false;
        String element = elementFromDamageSource(src);
        if (element == null) return false;
        return CobblemonAbilityPolicy.isImmune(elementalTypes(speciesId), pokemonAbility(speciesId), element);
    }

    /**
     * The first check is a tag test and the rest are exact damage-type matches, tried in order, so
     * the earliest matching line decides a source that fits several. Two types both map to
     * "explosion". Null means an element-free source, which damageMultiplier treats as neutral.
     */
    public static String elementFromDamageSource(DamageSource src) {
        if (src == null) return null;
        if (src.m_269533_(net.minecraft.tags.DamageTypeTags.f_268745_)) return "fire";
        if (src.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268722_)) return "water";
        if (src.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268450_)) return "electric";
        if (src.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268444_)) return "ice";
        if (src.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268671_)) return "ground";
        if (src.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268565_)
            || src.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268448_)) return "explosion";
        if (src.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268530_)) return "poison";
        if (src.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268515_)) return "psychic";
        return null;
    }

    /**
     * Immunity short-circuits to 0. Otherwise type effectiveness is adjusted by two passives.
     * Example: with ONLY_SUPER_EFFECTIVE a neutral 1.0 hit becomes 0.5 while a 2.0 hit stays 2.0.
     * With HALF_FIRE_ICE a fire hit at 2.0 becomes 1.0.
     */
    public static float damageMultiplier(String speciesId, DamageSource src) {
        String element = elementFromDamageSource(src);
        if (element == null) return 1f;
        Set<String> types = elementalTypes(speciesId);
        String ability = pokemonAbility(speciesId);
        if (CobblemonAbilityPolicy.isImmune(types, ability, element)) return 0f;
        double mult = CobblemonAbilityPolicy.typeEffectiveness(element, types);
        switch (CobblemonAbilityPolicy.passiveFor(ability)) {
            case HALF_FIRE_ICE -> {
                if ("fire".equals(element) || "ice".equals(element)) mult *= 0.5;
            }
            case ONLY_SUPER_EFFECTIVE -> {
                if (mult <= 1.0) mult *= 0.5;
            }
            default -> {}
        }
        return (float) mult;
    }

    /**
     * Returns only the name element of strongestMove, or null when no move qualifies.
     */
    public static String strongestMoveName(CompoundTag pokemonNbt) {
        String[] m = strongestMove(pokemonNbt);
        return m != null ? m[0] : null;
    }

    // Returns {name, type, power} of the highest-power move in the Pokemon's move set
    public static String[] strongestMove(CompoundTag pokemonNbt) {
        if (pokemonNbt == null) return null;
        try {
            Class<?> pokemonCls = Class.forName("com.cobblemon.mod.common.pokemon.Pokemon");
            Object pokemon = pokemonCls.getDeclaredConstructor().newInstance();
            // Loads the given NBT into a freshly constructed Pokemon so the move set can be read
            // through Cobblemon's own objects.
            pokemonCls.getMethod("loadFromNBT", CompoundTag.class).invoke(pokemon, pokemonNbt);
            Object moveSet = pokemonCls.getMethod("getMoveSet").invoke(pokemon);
            Object moves = moveSet.getClass().getMethod("getMoves").invoke(moveSet);
            if (!(moves instanceof List<?> list)) return null;
            String bestName = null;
            String bestType = null;
            double bestPower = 0;
            for (Object mv : list) {
                try {
                    double power = ((Number) mv.getClass().getMethod("getPower").invoke(mv)).doubleValue();
                    // Moves with power 0 or less are skipped, and because the comparison is strict
                    // the earlier move wins a tie in power.
                    if (power <= 0 || power <= bestPower) continue;
                    bestPower = power;
                    bestName = (String) mv.getClass().getMethod("getName").invoke(mv);
                    Object type = mv.getClass().getMethod("getType").invoke(mv);
                    if (type != null) {
                        try {
                            bestType = (String) type.getClass().getMethod("getName").invoke(type);
                        } catch (Throwable t) {
                            bestType = type.toString();
                        }
                    }
                } catch (Throwable ignored) {}
            }
            if (bestName == null) return null;
            // Power is stored as the text of a double, for example "90.0"; the type is
            // lower-cased, or "" when the move had no type. performSpeciesMove parses these fields
            // back.
            return new String[]{bestName, bestType != null ? bestType.toLowerCase(Locale.ROOT) : "", String.valueOf(bestPower)};
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads only the entity type, never variant NBT, so the shared "pokemon" type and
     * non-Cobblemon types both return the fallback.
     */
    public static String nameOrFallback(EntityType<?> type, String fallback) {
        if (isCobblemonType(type)) {
            String name = displayName(type, null);
            if (!name.isEmpty()) return name;
        }
        return fallback;
    }

    /**
     * Example: null NBT gives "cobblemon_pokemon". Species "cobblemon:foo" with FormId "alola" and
     * the shiny flag gives "cobblemon_cobblemon_foo_form_alola_shiny", because the species keeps
     * its own namespace after the prefix. An empty species leaves the default key.
     */
    public static String variantKey(EntityType<?> type, CompoundTag nbt) {
        StringBuilder key = new StringBuilder(POKEMON_TYPE_ID.replace(':', '_'));
        if (nbt != null) {
            CompoundTag pokemonNbt = nbt.m_128469_("Pokemon");
            String species = pokemonNbt.m_128461_("Species");
            if (!species.isEmpty()) {
                key = new StringBuilder(COBBLEMON_NS + "_" + species.replace(':', '_'));
                String form = pokemonNbt.m_128461_("FormId");
                if (!form.isEmpty()) key.append("_form_").append(form);
                if (isShiny(pokemonNbt)) key.append("_shiny");
            }
        }
        return key.toString();
    }

    /**
     * A variant counts as shiny through either a true "Shiny" boolean or an aspect equal to
     * "shiny" ignoring case. Null and any read failure give false.
     */
    public static boolean isShiny(CompoundTag pokemonNbt) {
        if (pokemonNbt == null) return false;
        try {
            if (pokemonNbt.m_128471_("Shiny")) return true;
            if (pokemonNbt.m_128423_("Aspects") instanceof ListTag list) {
                for (int i = 0; i < list.size(); i++) {
                    if ("shiny".equalsIgnoreCase(list.m_128778_(i))) return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Does nothing unless Cobblemon is loaded. Subscriptions run in the order shown; if one
     * throws, the later ones are skipped while the earlier ones stay registered, and a warning is
     * logged. Each call subscribes again, so every successful call adds another set of handlers.
     */
    public static void init() {
        if (!isLoaded()) return;
        try {
            subscribeEvent("BATTLE_VICTORY", CobblemonSupport::handleBattleVictory);
            subscribeEvent("POKEMON_CAPTURED", CobblemonSupport::handlePokemonCaptured);
            subscribeEvent("EVOLUTION_COMPLETE", CobblemonSupport::handleEvolutionComplete);
            subscribeEvent("FOSSIL_REVIVED", CobblemonSupport::handleFossilRevived);
            subscribeEvent("TRADE_COMPLETED", CobblemonSupport::handleTradeCompleted);
            LOGGER.info("Cobblemon support enabled (battle/capture/evolution/fossil/trade unlock hooked)");
        } catch (Throwable t) {
            LOGGER.warn("Cobblemon support init failed: {}", t.toString());
        }
    }

    /**
     * Passes an empty species id, which keeps canFly false, so this form never selects FLY or
     * HOVER.
     */
    public static void syncMovementToFake(Player player, LivingEntity fake) {
        syncMovementToFake(player, fake, "");
    }

    /**
     * Copies three movement fields from the player to the fake and mirrors the player's m_20096_
     * result through m_6853_. A throw in that copy is swallowed so that the pose update still
     * runs.
     */
    public static void syncMovementToFake(Player player, LivingEntity fake, String speciesId) {
        if (player == null || fake == null) return;
        try {
            fake.f_19787_ = player.f_19787_;
            fake.f_19867_ = player.f_19867_;
            fake.f_146794_ = player.f_146794_;
            fake.m_6853_(player.m_20096_());
        } catch (Throwable ignored) {}
        setPoseType(fake, player, speciesId);
    }

    // Picks the Cobblemon PoseType matching the player's current state
    private static void setPoseType(LivingEntity fake, Player player, String speciesId) {
        try {
            Class<?> pokemonClass = fake.getClass();
            // getPOSE_TYPE is invoked with a null receiver, so it must be a static accessor; on a
            // fake that is not a Cobblemon entity the lookup throws and the pose is left alone.
            Method getAcc = pokemonClass.getMethod("getPOSE_TYPE");
            Object accessor = getAcc.invoke(null);
            if (!(accessor instanceof EntityDataAccessor<?> acc)) return;
            Class<?> poseTypeClass = Class.forName("com.cobblemon.mod.common.entity.PoseType");
            boolean sleeping = player.m_5803_();
            // Counts as moving when the difference between the two walk fields copied above
            // exceeds 0.01, or when the velocity term exceeds 0.005.
            boolean moving = (player.f_19787_ - player.f_19867_) > 0.01f
                || player.m_20184_().m_165925_() > 0.005;
            boolean submerged = player.m_5842_();
            boolean canFly = speciesId != null && !speciesId.isEmpty()
                && abilitiesForSpecies(speciesId).contains(MorphAbility.FLY);
            boolean airborne = player.m_150110_().f_35935_ || player.m_21255_() || !player.m_20096_();
            String poseName;
            // Checked in priority order: the m_20159_ state first forces STAND, then sleep, then
            // SWIM or FLOAT when submerged, then FLY or HOVER for FLY-capable species off the
            // ground, then WALK, and finally STAND.
            if (player.m_20159_()) {
                poseName = "STAND";
            } else if (sleeping) {
                poseName = "SLEEP";
            } else if (moving && submerged) {
                poseName = "SWIM";
            } else if (submerged) {
                poseName = "FLOAT";
            } else if (moving && canFly && airborne) {
                poseName = "FLY";
            } else if (canFly && airborne) {
                poseName = "HOVER";
            } else if (moving) {
                poseName = "WALK";
            } else {
                poseName = "STAND";
            }
            Object pose = Enum.valueOf((Class) poseTypeClass, poseName);
            Object current = fake.m_20088_().m_135370_((EntityDataAccessor) acc);
            // Pose constants are enum singletons, so an identity comparison is enough, and the
            // entity data is written only when the pose actually changes.
            if (current != pose) {
                fake.m_20088_().m_135381_((EntityDataAccessor) acc, pose);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The fake's delegate must be a PoseableEntityState. The candidate order prefers "special" for
     * elemental attacks and "physical" otherwise, and the first name present in the current
     * model's animations is started with addFirstAnimation. Null means either the model has none
     * of the four or reflection failed.
     */
    public static String playAttackAnimation(LivingEntity fake, boolean elemental) {
        if (fake == null) return null;
        try {
            Class<?> poseableStateClass = Class.forName(
                "com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityState"
            );
            Object delegate = fake.getClass().getMethod("getDelegate").invoke(fake);
            if (delegate == null || !poseableStateClass.isInstance(delegate)) return null;
            String[] candidates = elemental
                ? new String[]{"special", "physical", "status", "cry"}
                : new String[]{"physical", "special", "status", "cry"};
            Set<String> available = modelAnimationNames(poseableStateClass, delegate);
            if (available == null) return null;
            String chosen = null;
            for (String candidate : candidates) {
                if (available.contains(candidate)) {
                    chosen = candidate;
                    break;
                }
            }
            if (chosen == null) return null;
            poseableStateClass.getMethod("addFirstAnimation", java.util.Set.class)
                .invoke(delegate, java.util.Set.of(chosen));
            // Logs once per species-and-animation pair, so repeated attacks do not fill the log.
            logAttackAnimationOnce(fake, chosen);
            return chosen;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Tries the non-elemental order, so "physical" wins when the model has it.
     */
    public static boolean triggerAttackAnimation(LivingEntity fake) {
        return playAttackAnimation(fake, false) != null;
    }

    /**
     * Maps "entityId:animation" to the tick at which that animation last started. Entries are
     * never removed.
     */
    private static final Map<String, Integer> STATE_ANIM_TICK = new ConcurrentHashMap<>();
    /**
     * Maps a player entity id to the hurt value seen on the previous syncStateAnimations call.
     */
    private static final Map<Integer, Integer> LAST_HURT_TIME = new ConcurrentHashMap<>();

    // Plays the first available animation, throttled per entity and animation
    public static String playNamedAnimation(LivingEntity fake, int minIntervalTicks, String... candidates) {
        if (fake == null || candidates == null || candidates.length == 0) return null;
        try {
            Class<?> poseableStateClass = Class.forName(
                "com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityState"
            );
            Object delegate = fake.getClass().getMethod("getDelegate").invoke(fake);
            if (delegate == null || !poseableStateClass.isInstance(delegate)) return null;
            Set<String> available = modelAnimationNames(poseableStateClass, delegate);
            if (available == null) return null;
            String chosen = null;
            for (String candidate : candidates) {
                if (available.contains(candidate)) { chosen = candidate; break; }
            }
            if (chosen == null) return null;
            String key = fake.m_19879_() + ":" + chosen;
            int now = fake.f_19797_;
            Integer last = STATE_ANIM_TICK.get(key);
            // Throttled calls still return the chosen name, so callers can tell "available but
            // throttled" from "unavailable" (null). Example: with an interval of 40 and a last
            // start at tick 100, tick 130 is skipped, while tick 140 plays and stores 140. An
            // interval of 0 or less is raised to 1.
            if (last != null && now - last < Math.max(1, minIntervalTicks)) return chosen;
            STATE_ANIM_TICK.put(key, now);
            poseableStateClass.getMethod("addFirstAnimation", Set.class)
                .invoke(delegate, Set.of(chosen));
            return chosen;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Takes an explicit pose name. A name that is not a PoseType constant makes valueOf throw,
     * which is swallowed, and nothing changes.
     */
    public static void forcePose(LivingEntity fake, String poseName) {
        if (fake == null || poseName == null) return;
        try {
            Class<?> pokemonClass = fake.getClass();
            Method getAcc = pokemonClass.getMethod("getPOSE_TYPE");
            Object accessor = getAcc.invoke(null);
            if (!(accessor instanceof EntityDataAccessor<?> acc)) return;
            Class<?> poseTypeClass = Class.forName("com.cobblemon.mod.common.entity.PoseType");
            Object pose = Enum.valueOf((Class) poseTypeClass, poseName);
            Object current = fake.m_20088_().m_135370_((EntityDataAccessor) acc);
            if (current != pose) {
                fake.m_20088_().m_135381_((EntityDataAccessor) acc, pose);
            }
        } catch (Throwable ignored) {}
    }

    public static void syncStateAnimations(Player player, LivingEntity fake, String speciesId) {
        if (player == null || fake == null) return;
        try {
            // Sleeping and the m_21224_ state each replay a looping animation on their own
            // interval and return early, so the hurt check never runs in those states.
            if (player.m_5803_()) {
                playNamedAnimation(fake, 40, "sleep");
                return;
            }
            if (player.m_21224_()) {
                playNamedAnimation(fake, 20, "faint");
                return;
            }
            // The value is recorded on every call. Example: a previous 0 and a current 10 start
            // the recoil animation, while a later 9 does not, because the value must be at least
            // 10 and higher than before.
            int hurt = player.f_20916_;
            Integer prev = LAST_HURT_TIME.put(player.m_19879_(), hurt);
            if (hurt >= 10 && (prev == null || prev < hurt)) {
                playNamedAnimation(fake, 8, "recoil", "physical");
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Forgets a player's last hurt value; only this map is cleared, and STATE_ANIM_TICK entries
     * remain.
     */
    public static void clearStateAnimations(int playerId) {
        LAST_HURT_TIME.remove(playerId);
    }

    /**
     * Maps an entity id to {anchor game tick, model age at the first call}.
     */
    private static final Map<Integer, int[]> PREVIEW_ANIM_ANCHOR = new ConcurrentHashMap<>();

    public static void advancePreviewAnimation(LivingEntity fake) {
        // Passes -1, so the computed age is always anchor age + 1 and the preview never advances
        // through this overload.
        advancePreviewAnimation(fake, -1);
    }

    // Anchor holds {first game tick, initial model age}; the age advances with elapsed ticks
    public static void advancePreviewAnimation(LivingEntity fake, int gameTick) {
        if (fake == null) return;
        try {
            Object delegate = fake.getClass().getMethod("getDelegate").invoke(fake);
            if (delegate == null) return;
            Class<?> stateClass = Class.forName(
                "com.cobblemon.mod.common.client.render.models.blockbench"
                    + ".PoseableEntityState");
            int[] anchor = PREVIEW_ANIM_ANCHOR.get(fake.m_19879_());
            if (anchor == null) {
                int base;
                // getAge is read as a declared, possibly non-public method; any failure starts the
                // preview at age 0.
                try {
                    Method getAge = stateClass.getDeclaredMethod("getAge");
                    getAge.setAccessible(true);
                    base = getAge.invoke(delegate) instanceof Number n ? n.intValue() : 0;
                } catch (Throwable ignored) {
                    base = 0;
                }
                anchor = new int[]{gameTick, base};
                PREVIEW_ANIM_ANCHOR.put(fake.m_19879_(), anchor);
            }
            // Example: anchor {1000, 20} and gameTick 1050 give age 70. A gameTick of 0 or less,
            // or an anchor created with such a tick, gives the fixed age base + 1, and an anchor
            // made by the -1 overload stays that way until clearPreviewAnimAges. The age wraps at
            // 100000.
            int age = anchor[1]
                + (gameTick > 0 && anchor[0] > 0 ? Math.max(0, gameTick - anchor[0]) : 1);
            stateClass.getMethod("updateAge", int.class).invoke(delegate, age % 100_000);
        } catch (Throwable ignored) {}
    }

    /**
     * Drops every preview anchor, so the next advance re-reads each model's age and re-anchors on
     * the tick it receives.
     */
    public static void clearPreviewAnimAges() {
        PREVIEW_ANIM_ANCHOR.clear();
    }

    /**
     * When the delegate has no current model, one is resolved from the entity's NBT and installed
     * before the poses are read. A pose is applied only when it differs from the current one, and
     * the primary animation is cleared first so the new pose starts without it.
     */
    public static void ensurePreviewPose(LivingEntity fake) {
        if (fake == null) return;
        try {
            Class<?> stateClass = Class.forName(
                "com.cobblemon.mod.common.client.render.models.blockbench"
                    + ".PoseableEntityState");
            Object delegate = fake.getClass().getMethod("getDelegate").invoke(fake);
            if (delegate == null || !stateClass.isInstance(delegate)) return;
            Object model = stateClass.getMethod("getCurrentModel").invoke(delegate);
            if (model == null) {
                model = resolvePoser(fake);
                if (model == null) return;
                Class<?> modelClass = Class.forName(
                    "com.cobblemon.mod.common.client.render.models.blockbench"
                        + ".PoseableEntityModel");
                stateClass.getMethod("setCurrentModel", modelClass).invoke(delegate, model);
            }
            Object posesObj = model.getClass().getMethod("getPoses").invoke(model);
            if (!(posesObj instanceof Map<?, ?> poses) || poses.isEmpty()) return;
            String chosen = choosePreviewPoseName(poses);
            if (chosen == null) return;
            Object current = stateClass.getMethod("getPose").invoke(delegate);
            if (chosen.equals(current)) return;
            clearPreviewPrimaryAnimation(stateClass, delegate);
            stateClass.getMethod("setPose", String.class).invoke(delegate, chosen);
        } catch (Throwable ignored) {}
    }

    /**
     * The policy's stand candidates are tried first, in their order. After that, any pose whose
     * pose types include STAND is accepted. Both passes reject names that isPreviewSafePose
     * filters out, and null means no usable pose exists.
     */
    private static String choosePreviewPoseName(Map<?, ?> poses) {
        for (String candidate : CobblemonAbilityPolicy.STAND_POSE_CANDIDATES) {
            if (isPreviewSafePose(candidate) && poses.containsKey(candidate)) return candidate;
        }
        for (Object key : poses.keySet()) {
            if (key instanceof String name
                && isPreviewSafePose(name)
                && posePoseTypesContain(poses.get(key), "STAND")) {
                return name;
            }
        }
        return null;
    }

    /**
     * Rejects by substring after lower-casing, so "battle_idle" and "SpecialCharge" are refused
     * while "standing" passes.
     */
    private static boolean isPreviewSafePose(String poseName) {
        if (poseName == null) return false;
        String n = poseName.toLowerCase(Locale.ROOT);
        return !(n.contains("battle") || n.contains("attack") || n.contains("physical")
            || n.contains("special") || n.contains("faint"));
    }

    /**
     * Compares each pose type's toString with the wanted name ignoring case; failure or a
     * non-iterable result gives false.
     */
    private static boolean posePoseTypesContain(Object pose, String typeName) {
        if (pose == null) return false;
        try {
            Object types = pose.getClass().getMethod("getPoseTypes").invoke(pose);
            if (!(types instanceof Iterable<?> it)) return false;
            for (Object t : it) {
                if (t != null && typeName.equalsIgnoreCase(t.toString())) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * The null is wrapped in an Object[] so that Method.invoke receives one null argument rather
     * than a null argument array.
     */
    private static void clearPreviewPrimaryAnimation(Class<?> stateClass, Object delegate) {
        try {
            Class<?> primaryClass = Class.forName(
                "com.cobblemon.mod.common.client.render.models.blockbench"
                    + ".animation.PrimaryAnimation");
            stateClass.getMethod("setPrimaryAnimation", primaryClass).invoke(delegate, new Object[]{null});
        } catch (Throwable ignored) {}
    }

    /**
     * Raises the fake's lived-ticks count to 40 when it is lower or not a number, and leaves
     * values of 40 or more unchanged.
     */
    public static void ensurePreviewLived(LivingEntity fake) {
        if (fake == null) return;
        try {
            Object current = fake.getClass().getMethod("getTicksLived").invoke(fake);
            if (current instanceof Number n && n.intValue() >= 40) return;
            fake.getClass().getMethod("setTicksLived", int.class).invoke(fake, 40);
        } catch (Throwable ignored) {}
    }

    /**
     * Looks up the model poser from the species path and the set of non-empty aspect strings
     * stored in the entity's own Pokemon NBT. A missing species or any failure gives null, and
     * ensurePreviewPose then gives up.
     */
    private static Object resolvePoser(LivingEntity fake) {
        try {
            CompoundTag nbt = fake.m_20240_(new CompoundTag());
            CompoundTag pokemonNbt = nbt.m_128469_("Pokemon");
            String species = pokemonNbt.m_128461_("Species");
            if (species.isEmpty()) return null;
            Set<String> aspects = new HashSet<>();
            if (pokemonNbt.m_128423_("Aspects") instanceof ListTag list) {
                for (int i = 0; i < list.size(); i++) {
                    String a = list.m_128778_(i);
                    if (a != null && !a.isEmpty()) aspects.add(a);
                }
            }
            Class<?> repoCls = Class.forName(
                "com.cobblemon.mod.common.client.render.models.blockbench.repository.PokemonModelRepository");
            Object repo = repoCls.getField("INSTANCE").get(null);
            return repoCls.getMethod("getPoser", net.minecraft.resources.ResourceLocation.class, Set.class)
                .invoke(repo,
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                        COBBLEMON_NS, speciesPath(species)),
                    aspects);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Collects the string keys of the current model's animation map. Null (no model, or animations
     * not a Map) tells callers that nothing can be played, which is different from an empty set.
     */
    @SuppressWarnings("unchecked")
    private static Set<String> modelAnimationNames(Class<?> poseableStateClass, Object delegate) {
        try {
            Object model = poseableStateClass.getMethod("getCurrentModel").invoke(delegate);
            if (model == null) return null;
            Object animations = model.getClass().getMethod("getAnimations").invoke(model);
            if (!(animations instanceof Map<?, ?> map)) return null;
            Set<String> names = new HashSet<>();
            for (Object key : map.keySet()) {
                if (key instanceof String s) names.add(s);
            }
            return names;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A synchronized set of "species:animation" pairs already logged; it only grows.
     */
    private static final java.util.Set<String> ATTACK_ANIM_LOGGED = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

    private static void logAttackAnimationOnce(LivingEntity fake, String animation) {
        try {
            String species = debugSpecies(fake);
            // add returns true only the first time a pair is seen, which is what limits logging to
            // once per pair.
            if (ATTACK_ANIM_LOGGED.add(species + ":" + animation)) {
                LOGGER.info("[Morph] Cobblemon vuruş animasyonu oynatıldı: {} ({})", animation, species);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Serializes the entity with a reflective saveWithoutId call and returns "?" when that fails
     * or no species is stored. It is used only for log text.
     */
    private static String debugSpecies(Entity e) {
        try {
            CompoundTag nbt = new CompoundTag();
            e.getClass().getMethod("saveWithoutId", CompoundTag.class).invoke(e, nbt);
            String s = speciesIdFromEntityNbt(nbt);
            return (s == null || s.isEmpty()) ? "?" : s;
        } catch (Throwable t) {
            return "?";
        }
    }

    /**
     * Built once during class initialization and never modified afterwards; it supplies elemental
     * types for mobs that carry no Cobblemon species data.
     */
    private static final Map<String, String[]> MOB_TYPE_MAP = buildMobTypeMap();

    // Elemental types assigned to non-Cobblemon mobs for type effectiveness
    private static Map<String, String[]> buildMobTypeMap() {
        // Keys are full registry ids compared against the target type key's string form, so an
        // unlisted mob gets an empty type set.
        Map<String, String[]> m = new HashMap<>();
        m.put("minecraft:blaze", new String[]{"fire"});
        m.put("minecraft:magma_cube", new String[]{"fire"});
        m.put("minecraft:strider", new String[]{"fire"});
        m.put("minecraft:snow_golem", new String[]{"ice"});
        m.put("minecraft:polar_bear", new String[]{"ice"});
        m.put("minecraft:squid", new String[]{"water"});
        m.put("minecraft:glow_squid", new String[]{"water"});
        m.put("minecraft:dolphin", new String[]{"water"});
        m.put("minecraft:cod", new String[]{"water"});
        m.put("minecraft:salmon", new String[]{"water"});
        m.put("minecraft:tropical_fish", new String[]{"water"});
        m.put("minecraft:pufferfish", new String[]{"water", "poison"});
        m.put("minecraft:turtle", new String[]{"water"});
        m.put("minecraft:axolotl", new String[]{"water"});
        m.put("minecraft:guardian", new String[]{"water"});
        m.put("minecraft:elder_guardian", new String[]{"water"});
        m.put("minecraft:bee", new String[]{"bug"});
        m.put("minecraft:spider", new String[]{"bug"});
        m.put("minecraft:cave_spider", new String[]{"bug", "poison"});
        m.put("minecraft:phantom", new String[]{"flying", "ghost"});
        m.put("minecraft:allay", new String[]{"fairy"});
        m.put("minecraft:vex", new String[]{"ghost", "flying"});
        m.put("minecraft:shulker", new String[]{"psychic", "rock"});
        m.put("minecraft:enderman", new String[]{"dark"});
        m.put("minecraft:wither", new String[]{"dark", "ghost"});
        m.put("minecraft:ghast", new String[]{"fire", "flying"});
        m.put("minecraft:goat", new String[]{"normal"});
        m.put("minecraft:frog", new String[]{"water"});
        m.put("minecraft:warden", new String[]{"dark"});
        m.put("iceandfire:fire_dragon", new String[]{"fire", "dragon"});
        m.put("iceandfire:ice_dragon", new String[]{"ice", "dragon"});
        m.put("iceandfire:lightning_dragon", new String[]{"electric", "dragon"});
        m.put("iceandfire:hydra", new String[]{"fire"});
        m.put("iceandfire:sea_serpent", new String[]{"water", "dragon"});
        m.put("iceandfire:siren", new String[]{"water"});
        m.put("iceandfire:hippocampus", new String[]{"water"});
        m.put("iceandfire:ghost", new String[]{"ghost"});
        m.put("iceandfire:amphithere", new String[]{"flying", "dragon"});
        m.put("iceandfire:pixie", new String[]{"fairy", "flying"});
        m.put("iceandfire:myrmex_worker", new String[]{"bug"});
        m.put("iceandfire:myrmex_soldier", new String[]{"bug", "poison"});
        m.put("iceandfire:myrmex_queen", new String[]{"bug"});
        m.put("iceandfire:cockatrice", new String[]{"rock", "flying"});
        m.put("iceandfire:gorgon", new String[]{"rock"});
        m.put("iceandfire:troll", new String[]{"rock"});
        m.put("iceandfire:cyclops", new String[]{"rock"});
        m.put("iceandfire:hippogryph", new String[]{"flying"});
        m.put("iceandfire:stymphalian_bird", new String[]{"flying", "steel"});
        m.put("iceandfire:deathworm", new String[]{"ground"});
        m.put("iceandfire:dread_lich", new String[]{"ghost", "dark"});
        m.put("iceandfire:dread_beast", new String[]{"dark"});
        m.put("iceandfire:dread_knight", new String[]{"dark"});
        m.put("iceandfire:dread_thrall", new String[]{"ghost"});
        m.put("iceandfire:dread_ghoul", new String[]{"ghost"});
        m.put("iceandfire:dread_horse", new String[]{"ghost"});
        m.put("iceandfire:dread_scuttler", new String[]{"bug"});
        m.put("iceandfire:dread_queen", new String[]{"ghost", "dark"});
        m.put("alexsmobs:guster", new String[]{"flying"});
        m.put("alexsmobs:hummingbird", new String[]{"flying"});
        m.put("alexsmobs:sunbird", new String[]{"flying", "fire"});
        m.put("alexsmobs:bald_eagle", new String[]{"flying"});
        m.put("alexsmobs:seagull", new String[]{"flying", "water"});
        m.put("alexsmobs:frigatebird", new String[]{"flying", "water"});
        m.put("alexsmobs:potoo", new String[]{"flying"});
        m.put("alexsmobs:crow", new String[]{"flying"});
        m.put("alexsmobs:blue_jay", new String[]{"flying"});
        m.put("alexsmobs:toucan", new String[]{"flying"});
        m.put("alexsmobs:roadrunner", new String[]{"flying"});
        m.put("alexsmobs:cosmaw", new String[]{"psychic"});
        m.put("alexsmobs:void_worm", new String[]{"dark", "dragon"});
        m.put("alexsmobs:endergrade", new String[]{"dark"});
        m.put("alexsmobs:straddler", new String[]{"dark"});
        m.put("alexsmobs:soul_vulture", new String[]{"ghost", "dark"});
        m.put("alexsmobs:spectre", new String[]{"ghost"});
        m.put("alexsmobs:giant_squid", new String[]{"water"});
        m.put("alexsmobs:cachalot_whale", new String[]{"water"});
        m.put("alexsmobs:orca", new String[]{"water"});
        m.put("alexsmobs:hammerhead_shark", new String[]{"water"});
        m.put("alexsmobs:jellyfish", new String[]{"water", "poison"});
        m.put("alexsmobs:comb_jelly", new String[]{"water"});
        m.put("alexsmobs:mantis_shrimp", new String[]{"water"});
        m.put("alexsmobs:lobster", new String[]{"water"});
        m.put("alexsmobs:mimic_octopus", new String[]{"water", "psychic"});
        m.put("alexsmobs:terrapin", new String[]{"water"});
        m.put("alexsmobs:catfish", new String[]{"water"});
        m.put("alexsmobs:seal", new String[]{"water", "ice"});
        m.put("alexsmobs:penguin", new String[]{"ice"});
        m.put("alexsmobs:snow_leopard", new String[]{"ice"});
        m.put("alexsmobs:rattlesnake", new String[]{"poison"});
        m.put("alexsmobs:anaconda", new String[]{"poison"});
        m.put("alexsmobs:scorpion", new String[]{"poison", "bug"});
        m.put("alexsmobs:tarantula_hawk", new String[]{"bug", "flying"});
        m.put("alexsmobs:crimson_mosquito", new String[]{"bug", "fire"});
        m.put("alexsmobs:warped_mosco", new String[]{"bug", "poison"});
        m.put("alexsmobs:leafcutter_ant", new String[]{"bug"});
        m.put("alexsmobs:centipede", new String[]{"bug"});
        m.put("alexsmobs:cockroach", new String[]{"bug"});
        m.put("alexsmobs:komodo_dragon", new String[]{"poison", "dragon"});
        m.put("alexsmobs:laviathan", new String[]{"fire", "water"});
        m.put("alexsmobs:mapinguari", new String[]{"grass", "ground"});
        m.put("alexsmobs:bunfungus", new String[]{"grass"});
        m.put("alexsmobs:mungus", new String[]{"grass"});
        m.put("alexsmobs:rocky_roller", new String[]{"rock"});
        m.put("alexsmobs:tusklin", new String[]{"ground"});
        m.put("alexsmobs:mole", new String[]{"ground"});
        m.put("alexsmobs:dropbear", new String[]{"dark"});
        m.put("alexsmobs:grizzly_bear", new String[]{"normal"});
        m.put("alexsmobs:elephant", new String[]{"normal"});
        m.put("alexsmobs:tiger", new String[]{"normal"});
        m.put("alexsmobs:moose", new String[]{"normal"});
        m.put("alexsmobs:goose", new String[]{"flying"});
        return m;
    }

    /**
     * Resolution order: a player's current morph variant species, then a species stored in the
     * target's own saved NBT, then MOB_TYPE_MAP. A species that yields no types falls through to
     * the next source, and an empty result means no known elements.
     */
    public static Set<String> targetElements(LivingEntity target) {
        Set<String> out = new HashSet<>();
        if (target == null) return out;
        try {
            if (target instanceof Player p) {
                MorphVariant v = p.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .resolve()
                    .map(c -> c.getCurrentVariant())
                    .orElse(null);
                if (v != null && v.getNbtData() != null) {
                    String sp = speciesIdFromEntityNbt(v.getNbtData());
                    if (!sp.isEmpty()) return elementalTypes(sp);
                }
            }
            CompoundTag nbt = target.m_20240_(new CompoundTag());
            String sp = speciesIdFromEntityNbt(nbt);
            if (!sp.isEmpty()) {
                Set<String> fromNbt = elementalTypes(sp);
                if (!fromNbt.isEmpty()) return fromNbt;
            }
        } catch (Throwable ignored) {}
        ResourceLocation rl = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        if (rl != null) {
            String[] elements = MOB_TYPE_MAP.get(rl.toString());
            if (elements != null) {
                for (String e : elements) out.add(e);
            }
        }
        return out;
    }

    /**
     * A null attack type or an empty defender set returns neutral 1.0 without consulting the
     * policy, which keeps unlisted mobs at normal damage.
     */
    public static double typeEffectiveness(String attackType, Set<String> defTypes) {
        if (attackType == null || defTypes == null || defTypes.isEmpty()) return 1.0;
        return CobblemonAbilityPolicy.typeEffectiveness(attackType, defTypes);
    }

    /**
     * Returns false on the client side, the same flag that playCryOnSpeciesChange requires to be
     * set. A species with no readable types attacks as "normal". The primary is whichever element
     * the HashSet yields first and the secondary the next one, so the order is not the species'
     * declared order.
     */
    public static boolean performSpeciesAttack(Player player, String speciesId, int level) {
        if (player == null || player.m_9236_().f_46443_) return false;
        Set<String> types = elementalTypes(speciesId);
        if (types.isEmpty()) types = Set.of("normal");
        String primary = types.iterator().next();
        String secondary = types.size() > 1 ? types.stream().skip(1).findFirst().orElse(null) : null;
        Vec3 eye = player.m_20299_(1f);
        Vec3 look = player.m_20154_();
        LivingEntity target = findSpeciesTarget(player, 24.0);
        // The visual line ends at the target, capped at 24 blocks, or runs the full 24 when there
        // is no target.
        double dist = target != null ? Math.min(player.m_20270_(target), 24.0) : 24.0;
        if (player.m_9236_() instanceof ServerLevel slevel) {
            ParticleOptions particle = particleFor(primary);
            ParticleOptions mix = secondary != null ? particleFor(secondary) : null;
            // Example: a 10-block distance gives 20 points half a block apart, with the secondary
            // element's particle added at every fifth point; short distances still draw at least 6
            // points.
            int steps = Math.max(6, (int) (dist * 2));
            for (int i = 1; i <= steps; i++) {
                double t = (double) i / steps;
                Vec3 p = eye.m_82549_(look.m_82490_(dist * t));
                slevel.m_8767_(particle, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.02, 0.02, 0.02, 0.0);
                if (mix != null && i % 5 == 0) {
                    slevel.m_8767_(mix, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.02, 0.02, 0.02, 0.0);
                }
            }
        }
        // A miss still returns true, so callers count the attack as performed even though nothing
        // was hit.
        if (target == null) {
            player.m_5496_(SoundEvents.f_11897_, 0.6f, 1.3f);
            return true;
        }
        // Example: level 120 gives a factor of 1.2, so a fire attack deals 6.5 × 1.2 × 2.0 = 15.6
        // against a target weak to fire. A level of 0 or less is treated as 50, and its 0.5 is
        // raised to the 0.6 floor; the cap is 1.8.
        float lvlFactor = Math.max(0.6f, Math.min(1.8f, (level > 0 ? level : 50) / 100f));
        float dmg = (float) (baseDamageFor(primary) * lvlFactor * typeEffectiveness(primary, targetElements(target)));
        target.m_6469_(player.m_269291_().m_269333_(player), dmg);
        applyElementalEffects(target, primary);
        applyKnockback(target, player, primary);
        player.m_5496_(soundFor(primary), 1f, 1f);
        return true;
    }

    /**
     * Picks the move in order: the strongest move in the stored move set, then the species'
     * learnset signature move, and if neither exists the type-based performSpeciesAttack. The
     * Level value in the NBT scales damage the same way as in performSpeciesAttack.
     */
    public static boolean performSpeciesMove(Player player, CompoundTag pokemonNbt) {
        if (player == null || player.m_9236_().f_46443_ || pokemonNbt == null) return false;
        String species = pokemonNbt.m_128461_("Species");
        if (species.isEmpty()) return false;
        int level = pokemonNbt.m_128451_("Level");
        String[] move = strongestMove(pokemonNbt);
        if (move == null) move = signatureMoveFor(species);
        if (move == null) return performSpeciesAttack(player, species, level);

        // An empty move type becomes "normal", and power keeps 60 only when the stored text cannot
        // be parsed; a parsed power of 0 or less falls back to the type-based attack.
        String type = move[1].isEmpty() ? "normal" : move[1];
        double power = 60;
        try { power = Double.parseDouble(move[2]); } catch (Throwable ignored) {}
        if (power <= 0) return performSpeciesAttack(player, species, level);

        Vec3 eye = player.m_20299_(1f);
        Vec3 look = player.m_20154_();
        LivingEntity target = findSpeciesTarget(player, 24.0);
        double dist = target != null ? Math.min(player.m_20270_(target), 24.0) : 24.0;
        if (player.m_9236_() instanceof ServerLevel slevel) {
            ParticleOptions particle = particleFor(type);
            int steps = Math.max(6, (int) (dist * 2));
            for (int i = 1; i <= steps; i++) {
                double t = (double) i / steps;
                Vec3 p = eye.m_82549_(look.m_82490_(dist * t));
                slevel.m_8767_(particle, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.02, 0.02, 0.02, 0.0);
            }
        }
        if (target == null) {
            player.m_5496_(SoundEvents.f_11897_, 0.6f, 1.3f);
            return true;
        }
        float lvlFactor = Math.max(0.6f, Math.min(1.8f, (level > 0 ? level : 50) / 100f));
        float spAtk = specialAttackMultiplier(species);
        // Damage combines the policy's base for the rounded power with the level factor, the
        // species' special-attack factor and the target's type effectiveness; unlike
        // performSpeciesAttack, only one particle trail is drawn.
        float dmg = (float) (CobblemonAbilityPolicy.attackDamageBase((int) Math.round(power))
            * lvlFactor * spAtk * typeEffectiveness(type, targetElements(target)));
        target.m_6469_(player.m_269291_().m_269333_(player), dmg);
        applyElementalEffects(target, type);
        applyKnockback(target, player, type);
        player.m_5496_(soundFor(type), 1f, 1f);
        return true;
    }

    // Picks the visible non-player entity closest to the look direction within range
    private static LivingEntity findSpeciesTarget(Player player, double range) {
        // Players, including the caster, are never candidates; the search box is the caster's
        // bounding box grown by the range.
        List<LivingEntity> candidates = player.m_9236_().m_6443_(LivingEntity.class,
            player.m_20191_().m_82400_(range),
            e -> e != player && e.m_6084_() && !e.m_5833_() && !(e instanceof Player));
        Vec3 eye = player.m_20299_(1f);
        Vec3 look = player.m_20154_();
        LivingEntity best = null;
        // Starting at 0.88 admits only entities within about 28 degrees of the look direction.
        // Each better-aligned visible entity raises the bar, so the most centred one wins and ties
        // keep the earlier candidate.
        double bestDot = 0.88;
        for (LivingEntity e : candidates) {
            Vec3 to = e.m_20191_().m_82399_().m_82546_(eye);
            double d = to.m_82553_();
            if (d > range || d < 0.01) continue;
            if (to.m_82541_().m_82526_(look) > bestDot && player.m_142582_(e)) {
                bestDot = to.m_82541_().m_82526_(look);
                best = e;
            }
        }
        return best;
    }

    /**
     * Types not listed, including "normal" and unknown strings, use the default particle.
     */
    private static net.minecraft.core.particles.ParticleOptions particleFor(String type) {
        return switch (type) {
            case "fire" -> net.minecraft.core.particles.ParticleTypes.f_123744_;
            case "water" -> net.minecraft.core.particles.ParticleTypes.f_123772_;
            case "electric" -> net.minecraft.core.particles.ParticleTypes.f_175830_;
            case "grass" -> net.minecraft.core.particles.ParticleTypes.f_123748_;
            case "ice" -> net.minecraft.core.particles.ParticleTypes.f_123754_;
            case "poison", "bug" -> net.minecraft.core.particles.ParticleTypes.f_123753_;
            case "ground", "rock", "steel" -> net.minecraft.core.particles.ParticleTypes.f_123755_;
            case "ghost", "dark" -> net.minecraft.core.particles.ParticleTypes.f_123746_;
            case "psychic", "dragon" -> net.minecraft.core.particles.ParticleTypes.f_123799_;
            case "fairy" -> net.minecraft.core.particles.ParticleTypes.f_123750_;
            case "fighting" -> net.minecraft.core.particles.ParticleTypes.f_123797_;
            case "flying" -> net.minecraft.core.particles.ParticleTypes.f_123796_;
            default -> net.minecraft.core.particles.ParticleTypes.f_123759_;
        };
    }

    /**
     * Three damage tiers (6.5, 5.5, 4.5); any type outside the lists, such as an unknown string,
     * gets 5.
     */
    private static float baseDamageFor(String type) {
        return switch (type) {
            case "fire", "electric", "fighting", "dragon", "ground", "rock", "steel" -> 6.5f;
            case "water", "ice", "ghost", "dark", "psychic", "normal" -> 5.5f;
            case "grass", "poison", "bug", "fairy", "flying" -> 4.5f;
            default -> 5f;
        };
    }

    /**
     * Durations are in ticks, for example ice applies its effect for 160 ticks at amplifier 1.
     * Types without a case, such as water, ground or dragon, add nothing.
     */
    private static void applyElementalEffects(LivingEntity target, String type) {
        switch (type) {
            case "fire" -> target.m_20254_(4);
            case "electric" -> target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 60, 0));
            case "ice" -> target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 160, 1));
            case "poison", "bug" -> target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 140, 0));
            case "grass" -> target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 0));
            case "ghost", "dark" -> target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
            case "psychic" -> target.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 20, 0));
            case "fairy" -> target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 80, 0));
            default -> {}
        }
    }

    private static void applyKnockback(LivingEntity target, Player player, String type) {
        // Only these six types push the target; every other type returns before any knockback is
        // computed.
        boolean heavy = switch (type) {
            case "water", "fighting", "ground", "rock", "steel", "normal" -> true;
            default -> false;
        };
        if (!heavy) return;
        // The push direction is the normalized vector from the player's position to the target's,
        // of which only the x and z parts are passed on.
        Vec3 dir = target.m_20182_().m_82546_(player.m_20182_()).m_82541_();
        double strength = heavy ? 1.2 : 0.6;
        target.m_147240_(strength, dir.f_82479_, dir.f_82481_);
    }

    /**
     * Types without a case share the default sound.
     */
    private static SoundEvent soundFor(String type) {
        return switch (type) {
            case "fire", "electric" -> SoundEvents.f_11705_;
            case "water", "ice" -> SoundEvents.f_12473_;
            case "ghost", "dark", "psychic", "dragon" -> SoundEvents.f_11852_;
            case "fairy" -> SoundEvents.f_11871_;
            default -> SoundEvents.f_11687_;
        };
    }

    /**
     * Each matching type applies its effect independently, so a dual type such as grass and poison
     * adds the same effect twice with different durations. Ability hit effects are always applied
     * afterwards.
     */
    public static void applyTypeHitEffects(LivingEntity target, String speciesId) {
        if (target == null) return;
        Set<String> types = elementalTypes(speciesId);
        if (types.contains("fire")) target.m_20254_(4);
        if (types.contains("poison")) target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 0));
        if (types.contains("ice")) target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120, 1));
        if (types.contains("electric")) target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 80, 0));
        if (types.contains("ghost") || types.contains("dark")) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
        }
        if (types.contains("grass") || types.contains("bug")) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 80, 0));
        }
        applyAbilityHitEffects(target, speciesId);
    }

    /**
     * Immunity (0) is returned unchanged. Example: with HALF_DAMAGE_AT_FULL, a 2.0 multiplier at
     * full health becomes 1.0 and stays 2.0 once the player is below full.
     */
    public static float damageTakenMultiplier(Player player, String speciesId, DamageSource src) {
        float mult = damageMultiplier(speciesId, src);
        if (mult == 0f || player == null) return mult;
        if (speciesPassive(speciesId) == CobblemonAbilityPolicy.Passive.HALF_DAMAGE_AT_FULL
            && player.m_21223_() >= player.m_21233_()) {
            mult *= 0.5f;
        }
        return mult;
    }

    /**
     * Example: with SURVIVE_LETHAL_AT_FULL at 20 of 20 health, a 25-point hit returns true; at 19
     * of 20 it returns false even for a lethal hit, and zero or negative damage always returns
     * false.
     */
    public static boolean shouldSurviveLethal(Player player, String speciesId, float amount) {
        if (player == null || amount <= 0) return false;
        if (speciesPassive(speciesId) != CobblemonAbilityPolicy.Passive.SURVIVE_LETHAL_AT_FULL) return false;
        return player.m_21223_() >= player.m_21233_() && amount >= player.m_21223_();
    }

    /**
     * Example: with LOW_HP_POWER and 30 maximum health, 10 health gives 1.3 while 10.5 gives 1.0.
     */
    public static float attackPowerMultiplier(Player player, String speciesId) {
        if (player == null) return 1f;
        if (speciesPassive(speciesId) != CobblemonAbilityPolicy.Passive.LOW_HP_POWER) return 1f;
        return player.m_21223_() <= player.m_21233_() / 3f ? 1.3f : 1f;
    }

    /**
     * Spawns 12 particles of the immune element around the player's mid-height, then plays a
     * sound; any failure is swallowed.
     */
    public static void showImmuneFx(Player player, String element) {
        if (player == null) return;
        try {
            if (player.m_9236_() instanceof ServerLevel slevel) {
                net.minecraft.core.particles.ParticleOptions particle = particleFor(element);
                slevel.m_8767_(particle, player.m_20185_(), player.m_20186_() + player.m_20206_() / 2.0,
                    player.m_20189_(), 12, 0.35, 0.45, 0.35, 0.02);
            }
            player.m_5496_(SoundEvents.f_12346_, 0.5f, 1.6f);
        } catch (Throwable ignored) {}
    }

    // Client side only: plays the species cry when switching from one species to another
    public static void playCryOnSpeciesChange(Player player, String speciesId) {
        // Acts only on the client and only for the local player instance; an unreachable client
        // class returns silently.
        if (player == null || !player.m_9236_().f_46443_) return;
        try {
            if (player != net.minecraft.client.Minecraft.m_91087_().f_91074_) return;
        } catch (Throwable t) { return; }
        String path = speciesPath(speciesId);
        String prev = LAST_CRY_SPECIES.get(player.m_19879_());
        // An empty path records "" as the previous species, so the next morph is treated as the
        // first one and makes no sound.
        if (path.isEmpty()) {
            LAST_CRY_SPECIES.put(player.m_19879_(), "");
            return;
        }
        // The same species again plays nothing, and the first species after "" or no record is
        // only stored. Only a switch between two real species plays
        // "cobblemon:pokemon.<path>.ambient".
        if (speciesId.equals(prev)) return;
        LAST_CRY_SPECIES.put(player.m_19879_(), speciesId);
        if (prev == null || prev.isEmpty()) return;
        try {
            SoundEvent cry = SoundEvent.m_262824_(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                COBBLEMON_NS, "pokemon." + path + ".ambient"));
            player.m_5496_(cry, 0.8f, 1f);
        } catch (Throwable ignored) {}
    }

    /**
     * Forgets the last species for a player, so the next morph counts as a first morph.
     */
    public static void clearCryState(int playerId) {
        LAST_CRY_SPECIES.remove(playerId);
    }

    /**
     * Returns the species id of the player's current morph variant, or "" when there is no
     * capability, no variant, no NBT or a failure.
     */
    public static String activeSpecies(Player player) {
        if (player == null) return "";
        try {
            MorphVariant variant = player.getCapability(MorphCapabilityProvider.MORPH_CAP).resolve()
                .map(c -> c.getCurrentVariant()).orElse(null);
            if (variant == null || variant.getNbtData() == null) return "";
            return speciesIdFromEntityNbt(variant.getNbtData());
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Caches per species the pair {signature move, best primary-type move other than the
     * signature}, each as {name, type, power}.
     */
    private static final Map<String, String[][]> MOVES_CACHE = new ConcurrentHashMap<>();

    /**
     * Shared result with both slots null, returned for missing data; callers only read it.
     */
    private static final String[][] NO_MOVES = new String[][]{null, null};

    /**
     * Slot 0 of movesFor, which may be null.
     */
    public static String[] signatureMoveFor(String speciesId) {
        return movesFor(speciesId)[0];
    }

    /**
     * Slot 1 of movesFor, which may be null when no other move of the primary type exists.
     */
    public static String[] primaryTypeMoveFor(String speciesId) {
        return movesFor(speciesId)[1];
    }

    public static String specialMoveName(String speciesId) {
        String[] m = primaryTypeMoveFor(speciesId);
        return m != null ? m[0] : null;
    }

    /**
     * A null or empty id returns NO_MOVES without being cached; any other id runs computeMoves
     * once.
     */
    private static String[][] movesFor(String speciesId) {
        String key = speciesId == null ? "" : speciesId;
        if (key.isEmpty()) return NO_MOVES;
        return MOVES_CACHE.computeIfAbsent(key, CobblemonSupport::computeMoves);
    }

    /**
     * Parses the power text, so "85" gives 85 and "85.9" gives 85; a null move, unparsable text or
     * a negative value gives 0.
     */
    private static int movePower(String[] move) {
        if (move == null) return 0;
        try {
            return Math.max(0, (int) Double.parseDouble(move[2]));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static String signatureMoveName(String speciesId) {
        String[] m = signatureMoveFor(speciesId);
        return m != null ? m[0] : null;
    }

    /**
     * The policy maps the move name to a translation key, which may be "" when none is known.
     */
    public static String signatureMoveLabelKey(String speciesId) {
        return CobblemonAbilityPolicy.moveLabelKey(signatureMoveName(speciesId));
    }

    /**
     * Uses a translatable component when the policy knows a key for the move and otherwise a
     * literal of the raw name, with null turned into "".
     */
    public static Component moveComponent(String moveName) {
        String key = CobblemonAbilityPolicy.moveLabelKey(moveName);
        if (!key.isEmpty()) return Component.m_237115_(key);
        return Component.m_237113_(moveName == null ? "" : moveName);
    }

    /**
     * Resolves the component to its current text.
     */
    public static String localizedMoveName(String moveName) {
        return moveComponent(moveName).getString();
    }

    /**
     * Takes the first element of the policy's ordering, so this assumes orderedTypes never returns
     * an empty list, even for an unknown species.
     */
    public static String primaryType(String speciesId) {
        return CobblemonAbilityPolicy.orderedTypes(elementalTypes(speciesId)).get(0);
    }

    /**
     * Builds the translation key "cobblemon.type.<primary type>".
     */
    public static Component typeComponent(String speciesId) {
        return Component.m_237115_("cobblemon.type." + primaryType(speciesId));
    }

    /**
     * Falls back to the type name when no other primary-type move exists.
     */
    public static Component specialSkillComponent(String speciesId) {
        String name = specialMoveName(speciesId);
        if (name != null && !name.isEmpty()) return moveComponent(name);
        return typeComponent(speciesId);
    }

    /**
     * Falls back to the type name when the species has no signature move.
     */
    public static Component signatureMoveComponent(String speciesId) {
        String name = signatureMoveName(speciesId);
        if (name != null && !name.isEmpty()) return moveComponent(name);
        return typeComponent(speciesId);
    }

    /**
     * Uses the signature move's element when it has one and otherwise the species' primary type.
     */
    public static String signatureMoveElement(String speciesId) {
        String[] m = signatureMoveFor(speciesId);
        if (m != null && m[1] != null && !m[1].isEmpty()) return m[1];
        return CobblemonAbilityPolicy.orderedTypes(elementalTypes(speciesId)).get(0);
    }

    // Returns {signature move, best primary-type move other than the signature}, each {name, type, power}
    private static String[][] computeMoves(String speciesId) {
        try {
            Object species = speciesFor(speciesId);
            if (species == null) return NO_MOVES;
            Object learnset = species.getClass().getMethod("getMoves").invoke(species);
            if (learnset == null) return NO_MOVES;

            // The six learnset getters are merged into one list; invoke turns missing getters into
            // null, which collectTemplates ignores. The same move can appear several times.
            List<Object> templates = new java.util.ArrayList<>(64);
            for (String getter : new String[]{"getLevelUpMoves", "getTmMoves", "getTutorMoves",
                    "getEggMoves", "getEvolutionMoves", "getFormChangeMoves"}) {
                collectTemplates(invoke(learnset, getter), templates);
            }
            if (templates.isEmpty()) return NO_MOVES;

            Set<String> types = elementalTypes(speciesId);
            String primary = CobblemonAbilityPolicy.orderedTypes(types).get(0);
            String[] signature = null;
            double bestScore = 0;
            String[] typed = null;
            double bestTypedPower = 0;
            for (Object template : templates) {
                String name = (String) invoke(template, "getName");
                if (name == null || name.isEmpty()) continue;
                double power = num(invoke(template, "getPower"));
                String type = elementalTypeName(invoke(template, "getElementalType"));
                int priority = (int) num(invoke(template, "getPriority"));

                String[] entry = {name, type, String.valueOf((int) power)};
                // The policy scores moves by power, type, the species' types and priority, and the
                // strict comparisons keep the first move found on a tie.
                double score = CobblemonAbilityPolicy.signatureMoveScore(power, type, types, priority);
                if (score > bestScore) {
                    bestScore = score;
                    signature = entry;
                }
                if (primary.equals(type) && power > bestTypedPower) {
                    bestTypedPower = power;
                    typed = entry;
                }
            }
            // When the best primary-type move is the signature itself, the list is scanned again
            // without it. Example: primary fire with X (fire 90, best score), Y (fire 75) and Z
            // (water 100) gives signature X and typed Y.
            if (typed != null && signature != null && typed[0].equals(signature[0])) {
                typed = null;
                double bestAlt = 0;
                for (Object template : templates) {
                    String name = (String) invoke(template, "getName");
                    if (name == null || name.isEmpty() || name.equals(signature[0])) continue;
                    double power = num(invoke(template, "getPower"));
                    if (power <= 0) continue;
                    String type = elementalTypeName(invoke(template, "getElementalType"));
                    if (primary.equals(type) && power > bestAlt) {
                        bestAlt = power;
                        typed = new String[]{name, type, String.valueOf((int) power)};
                    }
                }
            }
            return new String[][]{signature, typed};
        } catch (Throwable t) {
            return NO_MOVES;
        }
    }

    @SuppressWarnings("rawtypes")
    private static void collectTemplates(Object container, List<Object> out) {
        if (container == null) return;
        Iterable<?> entries;
        if (container instanceof Map<?, ?> map) {
            entries = map.values();
        } else if (container instanceof Iterable<?> it) {
            entries = it;
        } else {
            return;
        }
        for (Object entry : entries) {
            if (entry == null) continue;
            if (entry instanceof Iterable<?> nested) {
                for (Object inner : nested) addTemplate(inner, out);
                continue;
            }
            addTemplate(entry, out);
        }
    }

    /**
     * Stores the entry's getTemplate result when it has one and the entry itself otherwise; invoke
     * already maps a missing method to null.
     */
    private static void addTemplate(Object entry, List<Object> out) {
        if (entry == null) return;
        try {
            Object template = invoke(entry, "getTemplate");
            out.add(template != null ? template : entry);
        } catch (Throwable ignored) {
            out.add(entry);
        }
    }

    /**
     * Looks up a public no-argument method by name. Null is returned both for a missing method and
     * for a method that returned null, so callers cannot tell these apart.
     */
    private static Object invoke(Object target, String method) {
        if (target == null) return null;
        try {
            return target.getClass().getMethod(method).invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * getMethod needs paramType to equal the declared parameter type exactly; a subtype or a
     * mismatch yields null.
     */
    private static Object invoke(Object target, String method, Class<?> paramType, Object arg) {
        if (target == null) return null;
        try {
            Method m = target.getClass().getMethod(method, paramType);
            return m.invoke(target, arg);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Anything that is not a Number, including null, reads as 0.
     */
    private static double num(Object value) {
        return value instanceof Number n ? n.doubleValue() : 0;
    }

    /**
     * Takes getName of the elemental type and normalizes it through the policy; anything else
     * gives "".
     */
    private static String elementalTypeName(Object elementalType) {
        if (elementalType == null) return "";
        Object name = invoke(elementalType, "getName");
        return name instanceof String s ? CobblemonAbilityPolicy.normalizeType(s) : "";
    }

    public static boolean speciesSpecialSkill(Player player, String speciesId) {
        // Only runs on the server and only when the species-skill config flag is on.
        if (player == null || player.m_9236_().f_46443_
            || !Config.COBBLEMON_SPECIES_SKILLS.get()) return false;
        CobblemonAbilityPolicy.Skill skill = speciesSkill(speciesId);
        if (skill == null) return false;
        Set<String> types = elementalTypes(speciesId);
        String primary = CobblemonAbilityPolicy.orderedTypes(types).get(0);
        switch (skill) {
            // These skills are self-buffs or movement and return before any element or damage is
            // worked out.
            case SHADOW_STEP, SHADOW_SLIP -> { return shadowStep(player); }
            case TITAN_GUARD -> { return titanGuard(player); }
            case IRON_GUARD -> { return ironGuard(player); }
            case MEGA_HEAL -> { return megaHeal(player); }
            default -> {}
        }
        String[] typeMove = primaryTypeMoveFor(speciesId);
        // A primary-type move's own element takes precedence over the element tied to the skill.
        String element = (typeMove != null && !typeMove[1].isEmpty())
            ? typeMove[1] : elementFor(skill, primary);
        float power = CobblemonAbilityPolicy.damage(skill);
        float fromMove = CobblemonAbilityPolicy.specialDamage(
            movePower(typeMove), baseStat(speciesId, "SPECIAL_ATTACK"));
        // Example: a specialDamage result of 42 replaces the skill's base and is then capped at
        // 30; any result is clamped to [2, 30].
        if (fromMove > 0) power = fromMove;
        power = Math.max(2f, Math.min(30f, power));
        return switch (skill) {
            case PSY_BLAST -> psyBlast(player, power, element);
            case THUNDER_GOD -> thunderGod(player, power, element);
            case SOLAR_FLARE, INFERNO_WING, HYDRO_CANNON -> signatureBeam(player, element, power);
            case EARTH_TITAN -> earthTitan(player, power, element);
            case DRAGON_TEMPEST -> dragonTempest(player, power, element);
            case GLACIER_SPIKE -> glacierSpike(player, power, element);
            case ADAPT_BEAM -> signatureBeam(player, element, power);
            default -> elementalBurst(player, element, power);
        };
    }

    /**
     * A switch expression over the enum with no default, so every Skill constant needs a case here
     * or the code will not compile.
     */
    private static String elementFor(CobblemonAbilityPolicy.Skill skill, String primaryType) {
        return switch (skill) {
            case HYPER_RUSH, MEGA_HEAL -> "normal";
            case TITAN_GUARD, IRON_GUARD -> "steel";
            case SHADOW_STEP, SHADOW_SLIP -> "ghost";
            case PSY_BLAST, PSY_BEAM -> "psychic";
            case THUNDER_GOD, THUNDER_CHAIN -> "electric";
            case EARTH_TITAN, EARTH_SHOCK -> "ground";
            case DRAGON_TEMPEST, DRAGON_FURY -> "dragon";
            case GLACIER_SPIKE, FROST_BLAST -> "ice";
            case SOLAR_FLARE, INFERNO_WING, FLAME_SURGE -> "fire";
            case HYDRO_CANNON, TIDAL_BURST -> "water";
            case ADAPT_BEAM -> primaryType;
            case FAIRY_PULSE -> "fairy";
            case NIGHT_TERROR -> "dark";
            case BUG_SWARM -> "bug";
            case GALE_BURST -> "flying";
            case VENOM_CLOUD -> "poison";
            case LEAF_DRAIN -> "grass";
            case ROCK_SLAM -> "rock";
            case AURA_WAVE -> "fighting";
        };
    }

    private static List<LivingEntity> nearbyTargets(Player player, double radius) {
        return targetsAround(player, player, radius);
    }

    /**
     * Searches the center's bounding box grown by the radius, so corner hits can lie farther than
     * the radius. Players, including the caster, are excluded.
     */
    private static List<LivingEntity> targetsAround(Player player, Entity center, double radius) {
        return player.m_9236_().m_6443_(LivingEntity.class,
            center.m_20191_().m_82400_(radius),
            e -> e != player && e.m_6084_() && !e.m_5833_() && !(e instanceof Player));
    }

    private static boolean elementalBurst(Player player, String element, float power) {
        Vec3 eye = player.m_20299_(1f);
        Vec3 look = player.m_20154_();
        LivingEntity target = findSpeciesTarget(player, 24.0);
        // With no target, the particle line stops at 8 blocks instead of 24.
        double dist = target != null ? Math.min(player.m_20270_(target), 24.0) : 8.0;
        if (player.m_9236_() instanceof ServerLevel slevel) {
            ParticleOptions particle = particleFor(element);
            int steps = Math.max(6, (int) (dist * 2));
            for (int i = 1; i <= steps; i++) {
                Vec3 p = eye.m_82549_(look.m_82490_(dist * i / steps));
                slevel.m_8767_(particle, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.05, 0.05, 0.05, 0.0);
            }
        }
        if (target != null) {
            // Example: power 10 with factor 2.0 deals 20 to the target and 10 to each other entity
            // within 3 blocks of it. The splash reuses the target's factor rather than each
            // entity's own.
            float dmg = power * typeFactor(element, target);
            target.m_6469_(player.m_269291_().m_269333_(player), dmg);
            applyElementalEffects(target, element);
            // Splash damage to entities near the target
            for (LivingEntity other : targetsAround(player, target, 3.0)) {
                if (other == target || other.m_20270_(target) > 3.0f) continue;
                other.m_6469_(player.m_269291_().m_269333_(player), dmg * 0.5f);
                applyElementalEffects(other, element);
            }
        }
        player.m_5496_(soundFor(element), 1f, 1f);
        return true;
    }

    private static boolean signatureBeam(Player player, String element, float power) {
        Vec3 eye = player.m_20299_(1f);
        Vec3 look = player.m_20154_();
        if (player.m_9236_() instanceof ServerLevel slevel) {
            ParticleOptions particle = particleFor(element);
            for (int pellet = -1; pellet <= 1; pellet++) {
                // The three lines are rotated by -0.12, 0 and 0.12 radians in the horizontal
                // plane, keeping the vertical component; 26 points 0.9 apart reach about 23.4
                // blocks.
                double angle = pellet * 0.12;
                double cos = Math.cos(angle), sin = Math.sin(angle);
                Vec3 dir = new Vec3(
                    look.f_82479_ * cos - look.f_82481_ * sin,
                    look.f_82480_,
                    look.f_82479_ * sin + look.f_82481_ * cos).m_82541_();
                for (int i = 1; i <= 26; i++) {
                    Vec3 p = eye.m_82549_(dir.m_82490_(i * 0.9));
                    slevel.m_8767_(particle, p.f_82479_, p.f_82480_, p.f_82481_,
                        1, 0.06, 0.06, 0.06, 0.0);
                }
            }
        }
        int matched = 0;
        for (LivingEntity target : nearbyTargets(player, 24.0)) {
            Vec3 to = target.m_20191_().m_82399_().m_82546_(eye);
            // Hits every visible entity within 24 blocks whose direction has a dot product of at
            // least 0.82 with the look vector (about 35 degrees); there is no limit on the number
            // of targets.
            if (to.m_82553_() > 24.0 || to.m_82541_().m_82526_(look) < 0.82) continue;
            if (!player.m_142582_(target)) continue;
            target.m_6469_(player.m_269291_().m_269333_(player), power * typeFactor(element, target));
            applyElementalEffects(target, element);
            applyKnockback(target, player, element);
            matched++;
        }
        player.m_5496_(soundFor(element), 1f, 0.9f);
        return true;
    }

    /**
     * Negative effectiveness values are clamped to 0.
     */
    private static float typeFactor(String element, LivingEntity target) {
        double mult = CobblemonAbilityPolicy.typeEffectiveness(element, targetElements(target));
        return (float) Math.max(0, mult);
    }

    // Chain lightning: hits up to four nearest targets with falling damage per hop
    private static boolean thunderGod(Player player, float power, String element) {
        List<LivingEntity> targets = nearbyTargets(player, 14.0);
        // With nobody within 14 blocks, the skill becomes an elemental burst with the same power
        // and element.
        if (targets.isEmpty()) return elementalBurst(player, element, power);
        // Targets are ordered by distance to the player, not to the previous hop, while the
        // particle arc runs from the eye to the first target and then from hop to hop.
        targets.sort(java.util.Comparator.comparingDouble(player::m_20270_));
        Vec3 from = player.m_20299_(1f);
        int chained = 0;
        for (LivingEntity target : targets) {
            if (chained >= 4) break;
            Vec3 to = target.m_20191_().m_82399_();
            if (player.m_9236_() instanceof ServerLevel slevel) {
                int steps = Math.max(4, (int) (from.m_82554_(to) * 2));
                for (int i = 1; i <= steps; i++) {
                    Vec3 p = from.m_82549_(to.m_82546_(from).m_82490_((double) i / steps));
                    slevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_175830_,
                        p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.08, 0.08, 0.08, 0.0);
                }
            }
            // Example: power 20 against neutral targets deals 20, 17, 14 and 11 over the four
            // hops.
            float dmg = power * typeFactor(element, target) * (1f - chained * 0.15f);
            target.m_6469_(player.m_269291_().m_269333_(player), dmg);
            applyElementalEffects(target, element);
            from = to;
            chained++;
        }
        player.m_5496_(SoundEvents.f_12090_, 0.7f, 1.4f);
        return true;
    }

    /**
     * The particle line always runs 16 blocks. A hit uses a different damage source from the other
     * skills, adds an effect for 30 ticks at amplifier 1 and lifts the target by 0.6.
     */
    private static boolean psyBlast(Player player, float power, String element) {
        LivingEntity target = findSpeciesTarget(player, 24.0);
        if (player.m_9236_() instanceof ServerLevel slevel) {
            Vec3 eye = player.m_20299_(1f);
            Vec3 look = player.m_20154_();
            for (int i = 1; i <= 20; i++) {
                Vec3 p = eye.m_82549_(look.m_82490_(i * 0.8));
                slevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123799_,
                    p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.1, 0.1, 0.1, 0.0);
            }
        }
        if (target == null) {
            player.m_5496_(SoundEvents.f_11852_, 0.8f, 1.2f);
            return true;
        }
        target.m_6469_(player.m_269291_().m_269425_(), power * typeFactor(element, target));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 30, 1, false, true));
        target.m_5997_(0, 0.6, 0);
        player.m_5496_(SoundEvents.f_11852_, 1f, 1.1f);
        return true;
    }

    /**
     * The ring of 40 points at radius 3.2 is visual only. Damage reaches every entity in the box
     * grown by 4 blocks, with no distance or sight check, and lifts each one by 0.5.
     */
    private static boolean earthTitan(Player player, float power, String element) {
        Vec3 center = player.m_20182_();
        if (player.m_9236_() instanceof ServerLevel slevel) {
            for (int i = 0; i < 40; i++) {
                double a = 2 * Math.PI * i / 40.0;
                double x = center.f_82479_ + Math.cos(a) * 3.2;
                double z = center.f_82481_ + Math.sin(a) * 3.2;
                slevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123755_,
                    x, player.m_20186_() + 0.2, z, 2, 0.1, 0.1, 0.1, 0.01);
            }
        }
        for (LivingEntity target : nearbyTargets(player, 4.0)) {
            target.m_6469_(player.m_269291_().m_269333_(player), power * typeFactor(element, target));
            target.m_5997_(0, 0.5, 0);
        }
        player.m_5496_(SoundEvents.f_11913_, 0.8f, 0.6f);
        return true;
    }

    private static boolean dragonTempest(Player player, float power, String element) {
        Vec3 eye = player.m_20299_(1f);
        Vec3 look = player.m_20154_();
        if (player.m_9236_() instanceof ServerLevel slevel) {
            for (int i = 0; i < 7; i++) {
                // Seven rays 0.07 radians apart span ±0.21 radians, and 16 points 0.9 apart reach
                // about 14.4 blocks, shorter than the 24-block damage reach.
                double spread = (i - 3) * 0.07;
                double cos = Math.cos(spread), sin = Math.sin(spread);
                Vec3 dir = new Vec3(look.f_82479_ * cos - look.f_82481_ * sin, look.f_82480_,
                    look.f_82479_ * sin + look.f_82481_ * cos).m_82541_();
                for (int s = 1; s <= 16; s++) {
                    Vec3 p = eye.m_82549_(dir.m_82490_(s * 0.9));
                    slevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123799_,
                        p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.05, 0.05, 0.05, 0.0);
                }
            }
        }
        for (LivingEntity target : nearbyTargets(player, 24.0)) {
            Vec3 to = target.m_20191_().m_82399_().m_82546_(eye);
            // Hits entities with a dot product of at least 0.8 (about 37 degrees); unlike
            // signatureBeam there is no visibility check.
            if (to.m_82553_() > 24.0 || to.m_82541_().m_82526_(look) < 0.8) continue;
            target.m_6469_(player.m_269291_().m_269333_(player), power * typeFactor(element, target));
            applyKnockback(target, player, element);
        }
        player.m_5496_(SoundEvents.f_11894_, 0.8f, 1.2f);
        return true;
    }

    private static boolean glacierSpike(Player player, float power, String element) {
        Vec3 eye = player.m_20299_(1f);
        Vec3 look = player.m_20154_();
        // Three impact points at 4, 8 and 12 blocks; an entity near two of them is damaged twice.
        for (int step = 1; step <= 3; step++) {
            Vec3 p = eye.m_82549_(look.m_82490_(step * 4.0));
            if (player.m_9236_() instanceof ServerLevel slevel) {
                for (double y = 0; y <= 2.0; y += 0.4) {
                    slevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_175821_,
                        p.f_82479_, p.f_82480_ + y, p.f_82481_, 4, 0.3, 0.2, 0.3, 0.01);
                }
            }
            for (LivingEntity target : nearbyTargets(player, step * 4.0 + 3.0)) {
                // Skips targets whose m_20275_ value to the point exceeds 9.0; survivors also get
                // an effect for 160 ticks at amplifier 2.
                if (target.m_20275_(p.f_82479_, p.f_82480_, p.f_82481_) > 9.0) continue;
                target.m_6469_(player.m_269291_().m_269333_(player),
                    power * typeFactor(element, target));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 160, 2, false, true));
            }
        }
        player.m_5496_(SoundEvents.f_11983_, 1f, 0.7f);
        return true;
    }

    private static boolean shadowStep(Player player) {
        Vec3 spot = findSafeSpot(player, 12.0);
        // Without a landing spot, the skill still succeeds and applies only the effect.
        if (spot == null) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 60, 0, false, true));
            player.m_5496_(SoundEvents.f_11852_, 1f, 0.7f);
            return true;
        }
        if (player.m_9236_() instanceof ServerLevel slevel) {
            slevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123746_,
                player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 20, 0.4, 0.6, 0.4, 0.02);
        }
        // Particles are spawned before and after m_6021_, so one burst marks the start and one the
        // landing point.
        player.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 60, 0, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, 0, false, true));
        if (player.m_9236_() instanceof ServerLevel slevel2) {
            slevel2.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123746_,
                player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 20, 0.4, 0.6, 0.4, 0.02);
        }
        player.m_5496_(SoundEvents.f_11852_, 1f, 0.7f);
        return true;
    }

    // Farthest spot along the look direction with two air blocks over solid ground
    private static Vec3 findSafeSpot(Player player, double distance) {
        Vec3 look = player.m_20154_();
        // Distances are tried from the full distance down to 2 in steps of 1, each at height
        // offsets -1 to 2. The first match wins and is centred on its block in x and z.
        for (double d = distance; d >= 2.0; d -= 1.0) {
            Vec3 p = player.m_20182_().m_82549_(look.m_82490_(d));
            for (double dy = -1; dy <= 2; dy += 1) {
                net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.m_274561_(
                    p.f_82479_, p.f_82480_ + dy, p.f_82481_);
                if (player.m_9236_().m_8055_(pos).m_60795_()
                    && player.m_9236_().m_8055_(pos.m_7494_()).m_60795_()
                    && !player.m_9236_().m_8055_(pos.m_7495_()).m_60795_()) {
                    return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
                }
            }
        }
        return null;
    }

    /**
     * Heals by the full maximum health, then adds two effects for 100 and 60 ticks.
     */
    private static boolean megaHeal(Player player) {
        player.m_5634_(player.m_21233_());
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 1, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, false, true));
        if (player.m_9236_() instanceof ServerLevel slevel) {
            slevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123750_,
                player.m_20185_(), player.m_20186_() + 1.2, player.m_20189_(), 12, 0.5, 0.5, 0.5, 0.02);
        }
        player.m_5496_(SoundEvents.f_12275_, 0.8f, 1.4f);
        return true;
    }

    /**
     * Gives the caster one effect for 160 ticks at amplifier 3 and pushes every entity within 8
     * blocks away horizontally at 1.4 with 0.4 upward.
     */
    private static boolean titanGuard(Player player) {
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 160, 3, false, true));
        for (LivingEntity target : nearbyTargets(player, 8.0)) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, 0, false, true));
            Vec3 dir = target.m_20182_().m_82546_(player.m_20182_()).m_82541_();
            target.m_5997_(dir.f_82479_ * 1.4, 0.4, dir.f_82481_ * 1.4);
        }
        player.m_5496_(SoundEvents.f_12363_, 1f, 0.8f);
        return true;
    }

    /**
     * Self-only: two effects for 160 ticks, with no effect on others.
     */
    private static boolean ironGuard(Player player) {
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 160, 2, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 160, 1, false, true));
        player.m_5496_(SoundEvents.f_11668_, 0.8f, 1.2f);
        return true;
    }

    /**
     * Counts calls per player entity id; it advances only while the species has a passive other
     * than NONE.
     */
    private static final Map<Integer, Integer> PASSIVE_TICK = new ConcurrentHashMap<>();

    public static void tickSpeciesPassives(Player player, String speciesId) {
        if (player == null || player.m_9236_().f_46443_) return;
        CobblemonAbilityPolicy.Passive passive = speciesPassive(speciesId);
        if (passive == CobblemonAbilityPolicy.Passive.NONE) return;
        int counter = PASSIVE_TICK.merge(player.m_19879_(), 1, Integer::sum);
        // Acts on every 40th counted call (40, 80, ...). When called each tick, the 80-tick
        // effects outlast the interval and stay active without gaps.
        if (counter % 40 != 0) return;
        switch (passive) {
            case REGEN_WHEN_LOW -> {
                if (player.m_21223_() < player.m_21233_() * 0.5f) {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 80, 0, false, true));
                }
            }
            case SPEED_BOOST -> player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 80, 0, false, true));
            default -> {}
        }
    }

    /**
     * Resets a player's passive counter so the next passive starts its 40-call cycle from zero.
     */
    public static void clearPassiveTicks(int playerId) {
        PASSIVE_TICK.remove(playerId);
    }

    // Subscribes to a Cobblemon event via a reflective Kotlin Function1 proxy
    private static void subscribeEvent(String fieldName, java.util.function.Consumer<Object> handler)
        throws Exception {
        // Missing classes or fields throw out of this method, and init catches that.
        Class<?> eventsClass = Class.forName("com.cobblemon.mod.common.api.events.CobblemonEvents");
        Object observable = eventsClass.getField(fieldName).get(null);
        Class<?> priorityClass = Class.forName("com.cobblemon.mod.common.api.Priority");
        Object priorityNormal = priorityClass.getField("NORMAL").get(null);
        Class<?> function1Class = Class.forName("kotlin.jvm.functions.Function1");
        Object unitInstance = Class.forName("kotlin.Unit").getField("INSTANCE").get(null);
        // The proxy forwards invoke's first argument to the handler and returns the Kotlin Unit
        // instance that a Function1 returning Unit is expected to produce. getArity reports 1, and
        // hashCode and equals use identity so that the observable can compare subscribers; any
        // other method returns null.
        java.lang.reflect.InvocationHandler ih = (self, method, args) -> {
            if (method.getName().equals("invoke") && args != null && args.length > 0) {
                handler.accept(args[0]);
                return unitInstance;
            }
            if (method.getName().equals("getArity")) return 1;
            if (method.getName().equals("hashCode")) return System.identityHashCode(self);
            if (method.getName().equals("toString")) return "MorphOfPKG_CobblemonEventHandler";
            if (method.getName().equals("equals")) return self == args[0];
            return null;
        };
        Object proxy = java.lang.reflect.Proxy.newProxyInstance(
            function1Class.getClassLoader(),
            new Class[]{function1Class},
            ih);
        Method subscribe = observable.getClass().getMethod("subscribe", priorityClass, function1Class);
        subscribe.invoke(observable, priorityNormal, proxy);
    }

    /**
     * The player must be a ServerPlayer; a null Pokemon or NBT without a species ends the handling
     * silently.
     */
    private static void handlePokemonCaptured(Object event) {
        try {
            Object pokemon = event.getClass().getMethod("getPokemon").invoke(event);
            Object playerObj = event.getClass().getMethod("getPlayer").invoke(event);
            if (pokemon == null || !(playerObj instanceof ServerPlayer player)) return;
            CompoundTag nbt = buildVariantNbtFromPokemon(pokemon);
            if (nbt == null) return;
            MinecraftServer server = player.m_20194_();
            if (server == null) return;
            // The unlock is queued on the server's executor, so capability changes and packets
            // happen in a server task rather than inside the event callback.
            server.execute(() -> unlockFor(player, nbt));
        } catch (Throwable t) {
            LOGGER.warn("Cobblemon capture handling failed: {}", t.toString());
        }
    }

    /**
     * The owner is found by the Pokemon's owner UUID among online players, so an offline owner
     * unlocks nothing.
     */
    private static void handleEvolutionComplete(Object event) {
        try {
            Object pokemon = event.getClass().getMethod("getPokemon").invoke(event);
            if (pokemon == null) return;
            UUID owner = (UUID) pokemon.getClass().getMethod("getOwnerUUID").invoke(pokemon);
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null || owner == null) return;
            ServerPlayer player = server.m_6846_().m_11259_(owner);
            if (player == null) return;
            CompoundTag nbt = buildVariantNbtFromPokemon(pokemon);
            if (nbt == null) return;
            server.execute(() -> unlockFor(player, nbt));
        } catch (Throwable t) {
            LOGGER.warn("Cobblemon evolution handling failed: {}", t.toString());
        }
    }

    /**
     * Same flow as a capture, with the reviving player as the receiver.
     */
    private static void handleFossilRevived(Object event) {
        try {
            Object pokemon = event.getClass().getMethod("getPokemon").invoke(event);
            Object playerObj = event.getClass().getMethod("getPlayer").invoke(event);
            if (pokemon == null || !(playerObj instanceof ServerPlayer player)) return;
            CompoundTag nbt = buildVariantNbtFromPokemon(pokemon);
            if (nbt == null) return;
            MinecraftServer server = player.m_20194_();
            if (server == null) return;
            server.execute(() -> unlockFor(player, nbt));
        } catch (Throwable t) {
            LOGGER.warn("Cobblemon fossil handling failed: {}", t.toString());
        }
    }

    private static void handleTradeCompleted(Object event) {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return;
            // Pairs participant i's Pokemon with participant i's UUID. The Pokemon's owner UUID is
            // used only when reading the participant throws, and offline or unknown owners are
            // skipped per side.
            for (int i = 1; i <= 2; i++) {
                Object pokemon = event.getClass().getMethod("getTradeParticipant" + i + "Pokemon")
                    .invoke(event);
                if (pokemon == null) continue;
                UUID ownerUuid = null;
                try {
                    Object participant = event.getClass().getMethod("getTradeParticipant" + i).invoke(event);
                    ownerUuid = (UUID) participant.getClass().getMethod("getUuid").invoke(participant);
                } catch (Throwable t1) {
                    try {
                        ownerUuid = (UUID) pokemon.getClass().getMethod("getOwnerUUID").invoke(pokemon);
                    } catch (Throwable ignored) {}
                }
                if (ownerUuid == null) continue;
                ServerPlayer player = server.m_6846_().m_11259_(ownerUuid);
                if (player == null) continue;
                CompoundTag nbt = buildVariantNbtFromPokemon(pokemon);
                if (nbt != null) {
                    final ServerPlayer fPlayer = player;
                    server.execute(() -> unlockFor(fPlayer, nbt));
                }
            }
        } catch (Throwable t) {
            LOGGER.warn("Cobblemon trade handling failed: {}", t.toString());
        }
    }

    // Unlocks every Pokemon of non-player losers for the first online player in the battle
    @SuppressWarnings("unchecked")
    private static void handleBattleVictory(Object event) {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return;
            Object battle = event.getClass().getMethod("getBattle").invoke(event);
            if (battle == null) return;
            // Uses the first UUID in the battle's player list that resolves to an online player.
            ServerPlayer winner = null;
            try {
                Object playerUuids = battle.getClass().getMethod("getPlayerUUIDs").invoke(battle);
                if (playerUuids instanceof Iterable<?> it) {
                    for (Object uuidObj : it) {
                        if (uuidObj instanceof UUID uuid) {
                            winner = server.m_6846_().m_11259_(uuid);
                            if (winner != null) break;
                        }
                    }
                }
            } catch (Throwable ignored) {}
            if (winner == null) return;
            Object losersObj = event.getClass().getMethod("getLosers").invoke(event);
            if (!(losersObj instanceof List<?> losers)) return;
            final ServerPlayer winnerFinal = winner;
            for (Object actor : losers) {
                try {
                    // Losing actors whose type string is "PLAYER" are skipped. If reading the type
                    // throws, the actor is processed anyway.
                    Object typeEnum = actor.getClass().getMethod("getType").invoke(actor);
                    if (typeEnum == null) continue;
                    String typeName = typeEnum.toString();
                    if ("PLAYER".equals(typeName)) continue;
                } catch (Throwable ignored) {}

                Object pokemonList = actor.getClass().getMethod("getPokemonList").invoke(actor);
                if (!(pokemonList instanceof List<?> list)) continue;
                // Each Pokemon of a losing actor is unlocked in its own queued task, built from
                // its original Pokemon.
                for (Object bp : list) {
                    try {
                        Object pokemon = bp.getClass().getMethod("getOriginalPokemon").invoke(bp);
                        if (pokemon == null) continue;
                        CompoundTag nbt = buildVariantNbtFromPokemon(pokemon);
                        if (nbt == null) continue;
                        server.execute(() -> unlockFor(winnerFinal, nbt));
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable t) {
            LOGGER.warn("Cobblemon battle-victory handling failed: {}", t.toString());
        }
    }

    /**
     * Wraps the NBT in a variant of the shared Cobblemon entity type and also unlocks the type
     * itself when needed. The sync packet, the action-bar message and the sound are sent only when
     * the variant was new, so repeated unlocks of the same variant are silent.
     */
    public static void unlockFor(ServerPlayer player, CompoundTag variantNbt) {
        try {
            EntityType<?> type = pokemonType();
            if (type == null) return;
            MorphVariant variant = new MorphVariant(type, variantNbt);
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                boolean newVariant = !cap.hasUnlockedVariant(variant);
                if (newVariant) {
                    cap.unlockVariant(variant);
                }
                if (!cap.hasUnlocked(type)) {
                    cap.unlock(type);
                }
                if (newVariant) {
                    NetworkHandler.CHANNEL.send(
                        net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                        new SyncUnlockedMorphsPacket(
                            cap.getUnlockedMorphs(), cap.getUnlockedPlayerMorphs(), cap.getUnlockedVariants())
                    );
                    player.m_5661_(Component.m_237110_("morph.message.morph_unlocked",
                        variant.getDisplayName())
                        .m_130940_(ChatFormatting.GREEN), true);
                    player.m_5496_(SoundEvents.f_12275_, 1f, 1f);
                }
            });
        } catch (Throwable t) {
            LOGGER.warn("Cobblemon unlock failed: {}", t.toString());
        }
    }
}
