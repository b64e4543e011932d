/*
 * Describes a morph variant as an entity type plus a tag of variant data, and derives from that
 * pair a key that decides equality and a readable display name. The static helpers do four jobs:
 * decide which types offer variants, list every selectable variant of a type, read a variant tag
 * off a live entity, and map alias or part types to the type actually morphed into. The key
 * generator turns a captured tag and a listed preset with the same fields into the same key, so
 * both sides must write the same NBT keys and value encodings. The alexsmobs, iceandfire,
 * dragonsofberk and bookofdragons namespaces, plus the CobblemonSupport and McaSupport helpers,
 * are handled by namespace checks and reflection. Failures there fall back to defaults instead of
 * propagating.
 */
package morph;

import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.MushroomCow;
import net.minecraft.world.entity.animal.Ocelot;
import net.minecraft.world.entity.animal.Panda;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.PolarBear;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.entity.animal.TropicalFish;
import net.minecraft.world.entity.animal.Turtle;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.Donkey;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.animal.horse.Mule;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;
import net.minecraft.world.entity.animal.horse.ZombieHorse;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Illusioner;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.DyeColor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Instances are built once and never change: the key, the display name and the hash are all
 * computed in the constructor from the type and the stored tag. Equality looks only at the type
 * and the key. Tag keys that the key generator does not read, such as a captured "ColorName" or
 * "HasStung", therefore never make two variants differ.
 */
public class MorphVariant {

    private final EntityType<?> type;
    /**
     * Only reachable from outside through getNbtData, which passes it through m_6426_ on the way
     * out, just as the constructor does on the way in.
     */
    private final CompoundTag nbtData;
    /**
     * Produced once by generateVariantKey and, with type, forms the whole identity used by equals
     * and hashCode. A new variant field that should make entries distinct has to be appended to
     * the key in generateVariantKey, or variants differing only in that field collapse into one.
     */
    private final String variantKey;

    /**
     * Computed once from the same stored tag as the key and never recomputed, so it reflects the
     * tag as it was at construction.
     */
    private final String displayName;
    /**
     * Cached result of Objects.hash over the same two values that equals compares, which keeps
     * equal variants hashing alike in sets and maps.
     */
    private final int hashCode;

    /**
     * Types handled by the per-type branches in allVariantsFor, extractVariantNBT and the key and
     * name generators. supportsVariants returns true for any member before it looks at namespaces.
     * Set.of rejects duplicate elements, so adding a type that is already listed fails when the
     * class initialises.
     */
    public static final Set<EntityType<?>> VARIANT_SUPPORT = Set.of(
            EntityType.f_20457_, EntityType.f_20520_, EntityType.f_20508_,
            EntityType.f_20499_, EntityType.f_20553_, EntityType.f_20517_,
            EntityType.f_20466_, EntityType.f_20488_, EntityType.f_20452_,
            EntityType.f_20504_, EntityType.f_20489_, EntityType.f_20516_,
            EntityType.f_147039_, EntityType.f_217012_, EntityType.f_20492_,
            EntityType.f_20530_, EntityType.f_20501_, EntityType.f_20458_,
            EntityType.f_20562_, EntityType.f_20524_, EntityType.f_20481_,
            EntityType.f_20497_, EntityType.f_20558_, EntityType.f_20526_,
            EntityType.f_20468_, EntityType.f_20509_, EntityType.f_20521_,
            EntityType.f_20560_, EntityType.f_20503_, EntityType.f_20525_,
            EntityType.f_20502_, EntityType.f_20511_, EntityType.f_20512_,
            EntityType.f_20531_, EntityType.f_20494_, EntityType.f_20507_,
            EntityType.f_20514_, EntityType.f_20490_, EntityType.f_20559_,
            EntityType.f_147034_, EntityType.f_20480_, EntityType.f_20550_,
            EntityType.f_147035_, EntityType.f_20505_, EntityType.f_20456_,
            EntityType.f_20500_, EntityType.f_20518_, EntityType.f_20568_,
            EntityType.f_20493_, EntityType.f_20459_, EntityType.f_20513_
    );

    /** AlexsMobs entity ids that offer variants; gates supportsVariants for
     *  the AlexsMobs namespace. */
    public static final Set<String> ALEXS_MOBS_VARIANTS = Set.of(
            "alexsmobs:elephant",
            "alexsmobs:tiger",
            "alexsmobs:moose",
            "alexsmobs:lobster",
            "alexsmobs:hummingbird",
            "alexsmobs:comb_jelly",
            "alexsmobs:mantis_shrimp",
            "alexsmobs:mimic_octopus",
            "alexsmobs:orca",
            "alexsmobs:cachalot_whale",
            "alexsmobs:terrapin",
            "alexsmobs:crocodile",
            "alexsmobs:bison",
            "alexsmobs:gorilla",
            "alexsmobs:gelada_monkey",
            "alexsmobs:enderiophage"
    );

    /**
     * Both generators read the stored tag, never the argument, so they see the same data that
     * getNbtData later hands out.
     */
    public MorphVariant(EntityType<?> type, CompoundTag nbt) {
        this.type = type;
        // A null argument becomes an empty tag, so later code can read keys without null checks. A
        // (type, null) variant therefore keys and names like the plain form of its type.
        this.nbtData = nbt != null ? nbt.m_6426_() : new CompoundTag();
        this.variantKey = generateVariantKey(type, this.nbtData);

        this.displayName = generateDisplayName(type, this.nbtData);
        // Has to run after the key is assigned, because the hash is taken over it. Computing it
        // earlier would hash a null key and break the contract with equals.
        this.hashCode = Objects.hash(type, variantKey);
    }

    /** Ice and Fire dragon entity ids (fire/ice/lightning); they get age-preset
     *  variants. */
    public static final Set<String> ICEANDFIRE_DRAGONS = Set.of(
            "iceandfire:fire_dragon", "iceandfire:ice_dragon", "iceandfire:lightning_dragon");

    /**
     * Compares the full "namespace:path" text of the registry key against the three ids. A type
     * whose key comes back null answers false.
     */
    public static boolean isIceAndFireDragon(EntityType<?> type) {
        ResourceLocation key = EntityType.m_20613_(type);
        return key != null && ICEANDFIRE_DRAGONS.contains(key.toString());
    }

    /** Dragons of Berk — variants are selected by index under the "variant" key. */
    public static final String BERK_NS = "dragonsofberk";
    /**
     * The same key is written by berkVariantTag, read from save data by berkVariantOf, and read
     * again by the key and display-name generators.
     */
    public static final String DRAGON_VARIANT_TAG = "variant";

    /** Book of Dragons — namespace and DNA variant NBT key. */
    public static final String BOOK_NS = "bookofdragons";
    /**
     * Written by dnaVariantTag and read by dnaOf, by the key generator, and by the display-name
     * branch. The name branch adds its colour suffix only when this key is present.
     */
    public static final String DNA_TAG = "morphosof:dna";
    /** Number of DNA variants listed per Book of Dragons type. */
    public static final int DNA_VARIANT_COUNT = 4;

    /**
     * Requires both the dragonsofberk namespace and DragonMorphPolicy accepting the registry path.
     * A null registry key answers false without asking the policy.
     */
    public static boolean isBerkDragonType(EntityType<?> type) {
        ResourceLocation key = EntityType.m_20613_(type);
        return key != null && BERK_NS.equals(key.m_135827_())
                && DragonMorphPolicy.isBerkDragon(key.m_135815_());
    }

    /**
     * Any type outside the dragonsofberk namespace, or with a null key, gets 0 without consulting
     * DragonMorphPolicy. Otherwise the policy's count for the path is returned unchanged.
     */
    public static int berkVariantCount(EntityType<?> type) {
        ResourceLocation key = EntityType.m_20613_(type);
        if (key == null || !BERK_NS.equals(key.m_135827_())) return 0;
        return DragonMorphPolicy.berkVariantCount(key.m_135815_());
    }

    /**
     * Non-berk types get an empty array. allVariantsFor lists berk variants only when this array
     * holds more than one index; otherwise the type falls through to the other branches.
     */
    public static int[] berkVariantIndices(EntityType<?> type) {
        ResourceLocation key = EntityType.m_20613_(type);
        if (key == null || !BERK_NS.equals(key.m_135827_())) return new int[0];
        return DragonMorphPolicy.berkVariantIndices(key.m_135815_());
    }

    /** Human-readable name for a berk variant: the measured name if known, else
     *  the name from DragonsOfBerk's DragonSkinRegistry looked up by reflection,
     *  else "Varyant N". */
    private static String berkVariantLabel(String folder, int index) {
        // First source: a non-blank name from DragonMorphPolicy for the folder and index, passed
        // through humanize.
        String measured = DragonMorphPolicy.berkVariantName(folder, index);
        if (measured != null && !measured.isBlank()) return DragonMorphPolicy.humanize(measured);
        try {
            Class<?> reg;
            // Second source: a registry class looked up by name through this class's loader, with
            // initialisation requested. A missing class or any other reflective failure is caught
            // by the Throwable handler below, which leads to the numbered fallback.
            reg = Class.forName("com.Akeltroll.dragonsofberk.config.DragonSkinRegistry",
                    true, MorphVariant.class.getClassLoader());
            // entriesFor is invoked with a null receiver, i.e. as a static method taking the
            // folder. A result that is not a List is ignored.
            Object entries = reg.getMethod("entriesFor", String.class).invoke(null, folder);
            if (entries instanceof java.util.List<?> list) {
                for (Object entry : list) {
                    if (entry == null) continue;
                    Object idx = entry.getClass().getMethod("index").invoke(entry);
                    // Entries are matched on the value of their index() method, not on their
                    // position in the list. The first matching entry with a non-blank name
                    // supplies the label.
                    if (idx instanceof Integer i && i == index) {
                        Object name = entry.getClass().getMethod("name").invoke(entry);
                        if (name instanceof String s && !s.isBlank()) return s;
                    }
                }
            }
        } catch (Throwable ignored) { }
        // The fallback label is one-based: index 0 gives "Varyant 1", and index 4 gives "Varyant
        // 5".
        return "Varyant " + (index + 1);
    }

    /** NBT for a berk variant selection. */
    public static CompoundTag berkVariantTag(int variant) {
        CompoundTag tag = new CompoundTag();
        // Negative selections are raised to 0, so berkVariantTag(-3) stores 0. berkVariantOf
        // applies the same floor when reading live entities.
        tag.m_128405_(DRAGON_VARIANT_TAG, Math.max(0, variant));
        return tag;
    }

    public static boolean isBookDragonType(EntityType<?> type) {
        // Checks for null before the registry lookup. bookDnaVariants and supportsVariants rely on
        // this when given a null type.
        if (type == null) return false;
        ResourceLocation key = EntityType.m_20613_(type);
        return key != null && BOOK_NS.equals(key.m_135827_());
    }

    /** NBT for a Book of Dragons DNA selection ({@code morphosof:dna}). */
    public static CompoundTag dnaVariantTag(int dna) {
        CompoundTag tag = new CompoundTag();
        // The index passes through DnaVariantPolicy.clamp before it is stored, so the tag holds
        // whatever clamp returns for the request, not necessarily the value passed in.
        tag.m_128405_(DNA_TAG, DnaVariantPolicy.clamp(dna));
        return tag;
    }

    /** DNA index of a stored variant tag, clamped; 0 if absent. */
    public static int dnaOf(CompoundTag nbt) {
        // A null tag or a missing DNA key yields 0. A present value is clamped again on read, so
        // tags built elsewhere still resolve to an index that clamp allows.
        if (nbt == null || !nbt.m_128441_(DNA_TAG)) return 0;
        return DnaVariantPolicy.clamp(nbt.m_128451_(DNA_TAG));
    }

    /** True when a variant tag is a Book of Dragons DNA variant. */
    public static boolean isDnaVariant(CompoundTag nbt) {
        if (nbt == null) return false;
        // DnaVariantPolicy sees only the key names and their tag type ids from keyTypesOf, never
        // the values.
        return DnaVariantPolicy.isDnaVariant(keyTypesOf(nbt));
    }

    /** A DNA variant for {@code type}. */
    public static MorphVariant dnaVariant(EntityType<?> type, int dna) {
        return new MorphVariant(type, dnaVariantTag(dna));
    }

    /** The 4 DNA variants for a Book of Dragons type (empty for other types). */
    public static java.util.List<MorphVariant> bookDnaVariants(EntityType<?> type) {
        java.util.List<MorphVariant> out = new java.util.ArrayList<>();
        if (!isBookDragonType(type)) return out;
        // Adds one variant for each index from 0 up to DNA_VARIANT_COUNT - 1. With the constant at
        // 4 that is 0, 1, 2 and 3, and each is keyed "<path>_dna<n>" by the key generator.
        for (int dna = 0; dna < DNA_VARIANT_COUNT; dna++) out.add(dnaVariant(type, dna));
        return out;
    }

    /** The berk variant tag of a live entity (0 default), read via save NBT. */
    private static int berkVariantOf(Entity entity) {
        // Reads the value by having the entity write its save data into a fresh tag through
        // m_20240_. A missing "variant" key gives 0, and a negative value is raised to 0, matching
        // berkVariantTag.
        try {
            CompoundTag tag = new CompoundTag();
            entity.m_20240_(tag);
            if (!tag.m_128441_(DRAGON_VARIANT_TAG)) return 0;
            return Math.max(0, tag.m_128451_(DRAGON_VARIANT_TAG));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * The checks run in this order: membership in VARIANT_SUPPORT; then, for alexsmobs ids, the
     * answer is membership in ALEXS_MOBS_VARIANTS, returned immediately so no later check can
     * enable an alexsmobs type; then iceandfire dragons; bookofdragons types; berk types that
     * DragonMorphPolicy says have variants; CobblemonSupport types; and finally McaSupport
     * villager types.
     */
    public static boolean supportsVariants(EntityType<?> type) {
        if (VARIANT_SUPPORT.contains(type)) return true;
        ResourceLocation key = EntityType.m_20613_(type);
        if (key != null && "alexsmobs".equals(key.m_135827_())) {
            return ALEXS_MOBS_VARIANTS.contains(key.toString());
        }
        // Ice and Fire dragons: age presets.
        if (isIceAndFireDragon(type)) return true;
        // Book of Dragons: DNA color variants.
        if (isBookDragonType(type)) return true;
        // Dragons of Berk: only dragons that have appearance variants.
        if (key != null && BERK_NS.equals(key.m_135827_())
                && DragonMorphPolicy.berkHasVariants(key.m_135815_())) return true;
        // Cobblemon pokemon.
        if (key != null && CobblemonSupport.isCobblemonType(type)) return true;
        // MCA villagers.
        if (McaSupport.isMcaVillagerType(type)) return true;
        // Reached by every type that matches none of the checks above, including types whose
        // registry key is null.
        return false;
    }

    /** Maps alias and multipart entity types to the type that is actually
     *  morphed into; other types are returned unchanged. */
    public static EntityType<?> normalizeMorphType(EntityType<?> type) {
        // A null type passes through as null instead of raising an error.
        if (type == null) return null;
        // The type f_20454_ is folded into f_20501_. extractVariantNBT records f_20454_ as a
        // "Giant" tag, and isGiantVariant accepts "Giant" only on f_20501_.
        if (type == EntityType.f_20454_) return EntityType.f_20501_;

        try {
            ResourceLocation key = EntityType.m_20613_(type);
            // Only alexsmobs ids can be remapped. Every other namespace, and a null key, returns
            // the input type unchanged.
            if (key == null || !"alexsmobs".equals(key.m_135827_())) return type;
            // Part types map to the type that owns them: "centipede_body" and "centipede_tail" go
            // to "centipede_head", and "bone_serpent_part" goes to "bone_serpent". Every other
            // alexsmobs path leaves target null and is returned as is.
            String target = switch (key.m_135815_()) {
                case "centipede_body", "centipede_tail" -> "centipede_head";
                case "bone_serpent_part" -> "bone_serpent";
                default -> null;
            };
            if (target == null) return type;
            EntityType<?> main = ForgeRegistries.ENTITY_TYPES.getValue(
                    ResourceLocation.fromNamespaceAndPath("alexsmobs", target));
            // If the registry returns null for the target id, the original part type is kept, so
            // this method never turns a non-null input into null.
            return main != null ? main : type;
        } catch (Exception ignored) {
            // Any exception during the lookup also keeps the original type.
            return type;
        }
    }

    /** Maps a nested variant entity id to its parent entity id. */
    public static final java.util.Map<String, String> NESTED_VARIANT_PARENT = java.util.Map.of(
            "mowziesmobs:baby_foliaath", "mowziesmobs:foliaath");
    /**
     * The multiplier variantSizeScale returns for a variant that isGiantVariant accepts; it takes
     * precedence over the dragon age factor.
     */
    public static final float ZOMBIE_GIANT_SCALE = 6.0F;

    /** Parent type of a nested variant type, or null. */
    public static EntityType<?> nestedVariantParent(EntityType<?> type) {
        // Returns null for a null type, an unregistered type, an id not listed in
        // NESTED_VARIANT_PARENT, or any Throwable. Otherwise it returns the registry result for
        // the parent id, e.g. "mowziesmobs:baby_foliaath" looks up "mowziesmobs:foliaath".
        if (type == null) return null;
        try {
            ResourceLocation key = EntityType.m_20613_(type);
            if (key == null) return null;
            String parentName = NESTED_VARIANT_PARENT.get(key.toString());
            if (parentName == null) return null;
            // The parent id string is parsed with ResourceLocation.m_135820_. A null parse result
            // ends the lookup with null.
            ResourceLocation parentKey = ResourceLocation.m_135820_(parentName);
            if (parentKey == null) return null;
            return ForgeRegistries.ENTITY_TYPES.getValue(parentKey);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean isNestedVariant(EntityType<?> type) {
        // True exactly when nestedVariantParent resolves a non-null parent, so a listed child
        // whose parent lookup fails counts as not nested.
        return nestedVariantParent(type) != null;
    }

    /** True when no plain (empty-NBT) variant of the type is present and its
     *  other variants, if any, are all flag-only. */
    public static boolean isPlainFormMissing(java.util.Collection<MorphVariant> variants,
            EntityType<?> type) {
        // A null collection or a null type answers false, not true.
        if (variants == null || type == null) return false;
        // any records whether at least one variant of the type was seen. plainCovered records
        // whether one of them had an empty tag. flagOnly stays true until a non-empty tag fails
        // isFlagOnlyVariantNbt.
        boolean any = false, plainCovered = false, flagOnly = true;
        for (MorphVariant variant : variants) {
            // Null entries and variants of any other type, compared by reference, are skipped and
            // affect none of the three flags.
            if (variant == null || variant.getType() != type) continue;
            any = true;
            CompoundTag nbt = variant.getNbtData();
            // A non-empty tag never marks the plain form as covered; it can only clear flagOnly.
            if (nbt != null && !nbt.m_128456_()) {
                if (!isFlagOnlyVariantNbt(nbt)) flagOnly = false;
                continue;
            }
            plainCovered = true;
        }
        // Worked cases: an empty collection leaves any false, so the answer is true. A list
        // containing an empty-tag variant sets plainCovered, so the answer is false. A list of
        // only non-empty tags answers true while every one of them was flag-only, and false once
        // any carries model state.
        return !plainCovered && (!any || flagOnly);
    }

    /** True for variant NBT that represents no model state. */
    public static boolean isRedundantPlainVariant(CompoundTag nbt) {
        // Null and empty tags count as redundant. Otherwise VariantFlagPolicy decides from the key
        // types and the "IsBaby" value read by m_128471_.
        if (nbt == null || nbt.m_128456_()) return true;
        return VariantFlagPolicy.isRedundantPlain(keyTypesOf(nbt), nbt.m_128471_("IsBaby"));
    }

    /** Capture NBT value types for pure policies without exposing Minecraft tags. */
    private static java.util.Map<String, Integer> keyTypesOf(CompoundTag nbt) {
        // A LinkedHashMap keeps keys in the order m_128431_ yields them, so the policies see a
        // stable order. Each value is the tag type id from m_128435_, widened to int.
        java.util.Map<String, Integer> types = new java.util.LinkedHashMap<>();
        for (String key : nbt.m_128431_()) types.put(key, (int) nbt.m_128435_(key));
        return types;
    }

    /** True when the tags carry only flags and no model state. */
    public static boolean isFlagOnlyVariantNbt(CompoundTag nbt) {
        // A null tag counts as flag-only here. isPlainFormMissing never passes null, since it
        // checks for null first.
        if (nbt == null) return true;
        return VariantFlagPolicy.isFlagOnly(keyTypesOf(nbt));
    }

    /**
     * Enumerate every known variant for a given entity type
     * (all horse colors, all sheep dyes, all parrot types, etc.).
     *
     * Returns an empty list if the entity type doesn't support variants
     * or has no enumerable variants (e.g. skeleton).
     */
    public static java.util.List<MorphVariant> allVariantsFor(EntityType<?> type) {
        // At most one branch fills the list, and each type-specific branch returns early. When a
        // type could match more than one rule, the order of the branches decides which one
        // applies.
        java.util.List<MorphVariant> out = new java.util.ArrayList<>();
        if (type == null) return out;
        // The vanilla, bookofdragons and berk branches share one try block. An Exception inside it
        // returns whatever was added before the failure, which can be a partial list.
        try {
            // Book of Dragons → its DNA color variants.
            if (isBookDragonType(type)) {
                // bookofdragons types return here, before the berk check and before any vanilla
                // branch runs.
                return bookDnaVariants(type);
            }
            // Dragons of Berk → one entry per appearance variant, selected by index.
            {
                int[] berkVariants = berkVariantIndices(type);
                // Berk types with zero or one index skip this block. Unless a later branch matches
                // them, they end with an empty list.
                if (berkVariants.length > 1) {
                    for (int v : berkVariants) {
                        out.add(new MorphVariant(type, berkVariantTag(v)));
                    }
                    return out;
                }
            }
            // One entry per registered CatVariant. Each is stored as its full registry id under
            // the lowercase key "variant", which the key and name generators prefer over the
            // legacy "Variant" index. Entries whose id comes back null are skipped.
            if (type == EntityType.f_20553_) {
                // Every registered cat variant, keyed by its registry id.
                for (net.minecraft.world.entity.animal.CatVariant cv :
                        net.minecraft.core.registries.BuiltInRegistries.f_256754_) {
                    ResourceLocation rl = net.minecraft.core.registries.BuiltInRegistries.f_256754_.m_7981_(cv);
                    if (rl == null) continue;
                    CompoundTag t = new CompoundTag();
                    t.m_128359_("variant", rl.toString());
                    out.add(new MorphVariant(type, t));
                }
                return out;
            }
            // One entry per DyeColor, each storing its m_41060_ id as a byte under "Color", plus
            // one extra entry.
            if (type == EntityType.f_20520_) {
                // Iterate all DyeColor values + Rainbow sheep variant
                for (DyeColor dye : DyeColor.values()) {
                    CompoundTag t = new CompoundTag();
                    t.m_128344_("Color", (byte) dye.m_41060_());
                    out.add(new MorphVariant(type, t));
                }
                // Rainbow / Jeb_ sheep — separate boolean flag, not a DyeColor.
                CompoundTag rainbow = new CompoundTag();
                // The extra entry pairs white's colour id with "Rainbow" true. The key generator
                // names it "sheep_jeb_", which keeps it distinct from "sheep_white".
                rainbow.m_128344_("Color", (byte) DyeColor.WHITE.m_41060_());
                rainbow.m_128379_("Rainbow", true);
                out.add(new MorphVariant(type, rainbow));
                return out;
            }
            if (type == EntityType.f_20457_) {
                // Seven packed values 0 to 6 under "Variant". The display name masks with 0xFF and
                // indexes seven colour names, so 2 shows "Chestnut" and 6 shows "Dark Brown".
                for (int i = 0; i < 7; i++) {
                    CompoundTag t = new CompoundTag();
                    t.m_128405_("Variant", i);
                    out.add(new MorphVariant(type, t));
                }
                return out;
            }
            if (type == EntityType.f_20517_) {
                // The values 0 to 5 plus 99, the same numbers extractVariantNBT writes. The
                // display name maps 99 to "Killer Bunny" and 0 to 5 onto its six names.
                for (int rt : new int[]{0, 1, 2, 3, 4, 5, 99}) {
                    CompoundTag t = new CompoundTag();
                    t.m_128405_("RabbitType", rt);
                    out.add(new MorphVariant(type, t));
                }
                return out;
            }
            if (type == EntityType.f_20508_) {
                for (Parrot.Variant pv : Parrot.Variant.values()) {
                    CompoundTag t = new CompoundTag();
                    // Stores each Parrot.Variant's m_262504_ value under "Variant". The key uses
                    // that value directly, and the display name indexes five colour names by it.
                    t.m_128405_("Variant", pv.m_262504_());
                    out.add(new MorphVariant(type, t));
                }
                return out;
            }
            // Both types share this enumeration and the string-to-number mapping below.
            if (type == EntityType.f_20466_ || type == EntityType.f_20488_) {
                for (Llama.Variant lv : Llama.Variant.values()) {
                    CompoundTag t = new CompoundTag();
                    // Each Llama.Variant is mapped through its m_7912_ string: "white" to 1,
                    // "brown" to 2, "gray" to 3, and anything else to 0. extractVariantNBT applies
                    // the same mapping, so a listed llama and a captured one produce the same key.
                    int i = switch (lv.m_7912_()) {
                        case "white" -> 1; case "brown" -> 2; case "gray" -> 3;
                        default -> 0;
                    };
                    t.m_128405_("Variant", i);
                    out.add(new MorphVariant(type, t));
                }
                return out;
            }
            if (type == EntityType.f_20452_) {
                for (Fox.Type ft : Fox.Type.values()) {
                    CompoundTag t = new CompoundTag();
                    // The Fox.Type string goes under "Type". The display name shows "Red" for
                    // "red" and "Snow" for any other string.
                    t.m_128359_("Type", ft.m_7912_());
                    out.add(new MorphVariant(type, t));
                }
                return out;
            }
            if (type == EntityType.f_20504_) {
                for (MushroomCow.MushroomType mt : MushroomCow.MushroomType.values()) {
                    CompoundTag t = new CompoundTag();
                    // Stores the MushroomCow.MushroomType string under "Type". The display name
                    // shows "Red" for "red" and "Brown" for any other value.
                    t.m_128359_("Type", mt.m_7912_());
                    out.add(new MorphVariant(type, t));
                }
                return out;
            }
            if (type == EntityType.f_20489_) {
                // One entry per TropicalFish.Pattern, stored as its packed id.
                for (TropicalFish.Pattern pat : TropicalFish.Pattern.values()) {
                    CompoundTag t = new CompoundTag();
                    // The packed id comes from patternPackedId, the same helper the display name
                    // uses to map a packed value back to a pattern index.
                    t.m_128405_("Variant", patternPackedId(pat));
                    out.add(new MorphVariant(type, t));
                }
                return out;
            }
            if (type == EntityType.f_20516_) {
                // Three states 0 to 2 under "PuffState", which the display name shows as Small,
                // Medium and Large.
                for (int s = 0; s < 3; s++) {
                    CompoundTag t = new CompoundTag();
                    t.m_128405_("PuffState", s);
                    out.add(new MorphVariant(type, t));
                }
                return out;
            }
            if (type == EntityType.f_147039_) {
                for (Axolotl.Variant av : Axolotl.Variant.values()) {
                    CompoundTag t = new CompoundTag();
                    // Stores the enum ordinal. extractVariantNBT reads the ordinal on its first
                    // path, and the display name indexes five names by it.
                    t.m_128405_("Variant", av.ordinal());
                    out.add(new MorphVariant(type, t));
                }
                return out;
            }
            if (type == EntityType.f_217012_) {
                // Three values 0 to 2 under "Variant", displayed as Temperate, Warm and Cold.
                for (int v = 0; v < 3; v++) {
                    CompoundTag t = new CompoundTag();
                    t.m_128405_("Variant", v);
                    out.add(new MorphVariant(type, t));
                }
                return out;
            }
            // Both types are listed from the live profession registry. Each entry stores the
            // registry path, without its namespace, under "Profession".
            if (type == EntityType.f_20492_ || type == EntityType.f_20530_) {
                // Iterate the live villager profession registry instead of a
                // hardcoded list. Skip the "none" sentinel.
                for (net.minecraft.world.entity.npc.VillagerProfession vp :
                        ForgeRegistries.VILLAGER_PROFESSIONS) {
                    ResourceLocation rl = ForgeRegistries.VILLAGER_PROFESSIONS.getKey(vp);
                    // Professions with a null key or the path "none" are skipped.
                    if (rl == null || rl.m_135815_().equals("none")) continue;
                    CompoundTag t = new CompoundTag();
                    t.m_128359_("Profession", rl.m_135815_());
                    // Only f_20492_ gets "Level" 1, so its keys look like
                    // "villager_<profession>_1". The other type's key holds just the profession,
                    // which matches extractVariantNBT writing a level only for f_20492_.
                    if (type == EntityType.f_20492_) t.m_128405_("Level", 1);
                    out.add(new MorphVariant(type, t));
                }
                return out;
            }
            if (type == EntityType.f_20501_) {
                CompoundTag giant = new CompoundTag();
                // The giant entry sets "IsBaby" false explicitly, the same two keys
                // extractVariantNBT writes for f_20454_. No plain adult entry is listed;
                // isPlainFormMissing reports that gap to callers.
                giant.m_128379_("Giant", true);
                giant.m_128379_("IsBaby", false);
                out.add(new MorphVariant(type, giant));

                CompoundTag baby = new CompoundTag();
                baby.m_128379_("IsBaby", true);
                out.add(new MorphVariant(type, baby));
                return out;
            }
            if (type == EntityType.f_20458_ || type == EntityType.f_20562_) {
                // Only the baby form is listed for these two types, keyed "<type>_baby" by the
                // default naming in the key generator.
                CompoundTag baby = new CompoundTag();
                baby.m_128379_("IsBaby", true);
                out.add(new MorphVariant(type, baby));
                return out;
            }
            if (type == EntityType.f_20558_) {
                CompoundTag t = new CompoundTag();
                // Only the "powered" entry is listed; its key becomes "creeper_charged".
                t.m_128379_("powered", true);
                out.add(new MorphVariant(type, t));
                return out;
            }
            if (type == EntityType.f_20526_ || type == EntityType.f_20468_) {
                // Sizes 1 to 4 under "Size". The display name adds one to any size above zero, so
                // size 1 shows "Size: 2" and size 4 shows "Size: 5".
                for (int size : new int[]{1, 2, 3, 4}) {
                    CompoundTag t = new CompoundTag();
                    t.m_128405_("Size", size);
                    out.add(new MorphVariant(type, t));
                }
                return out;
            }
            if (type == EntityType.f_20509_) {
                // Sizes 0 to 3. This type's display name shows the stored number unchanged.
                for (int size = 0; size <= 3; size++) {
                    CompoundTag t = new CompoundTag();
                    t.m_128405_("Size", size);
                    out.add(new MorphVariant(type, t));
                }
                return out;
            }
            if (type == EntityType.f_20521_) {
                for (DyeColor dye : DyeColor.values()) {
                    CompoundTag t = new CompoundTag();
                    // Stored as an int here, whereas the other dye enumeration stores a byte. The
                    // key and name generators read this one back with m_128451_.
                    t.m_128405_("Color", dye.m_41060_());
                    out.add(new MorphVariant(type, t));
                }
                return out;
            }
            if (type == EntityType.f_20507_) {
                for (Panda.Gene gene : Panda.Gene.values()) {
                    CompoundTag t = new CompoundTag();
                    // Every entry fixes "HiddenGene" to "normal", so the key depends only on the
                    // main gene, and a brown main gene yields "panda_brown".
                    t.m_128359_("MainGene", gene.m_7912_());
                    t.m_128359_("HiddenGene", "normal");
                    out.add(new MorphVariant(type, t));
                }
                return out;
            }
        } catch (Exception ignored) {
            // Returns the list as filled so far rather than throwing, so a failing branch can
            // leave a partial list.
            return out;
        }

        // Ice and Fire dragons: fixed age presets (days) mapped to AgeTicks so the
        // dragon renders at several growth stages in the variant menu.
        if (isIceAndFireDragon(type)) {
            // Age presets in days, listed outside the try above. The iceandfire branch is reached
            // only by types that no earlier branch returned for.
            int[] ageDays = {1, 3, 10, 25, 40, 55, 75, 100, 125};
            for (int days : ageDays) {
                CompoundTag t = new CompoundTag();
                // Days times 24000 ticks: 25 days gives 600000 and 125 days gives 3000000, which
                // is also the age dragonAgeFactor treats as full size. The key generator divides
                // back to "_d25".
                t.m_128405_("AgeTicks", days * 24000);
                out.add(new MorphVariant(type, t));
            }
            return out;
        }

        ResourceLocation amKey = EntityType.m_20613_(type);
        // Reached only by types none of the earlier branches matched. The per-path counts and keys
        // must stay in step with extractAlexsMobsVariant and with the display names.
        if (amKey != null && "alexsmobs".equals(amKey.m_135827_())) {
            String path = amKey.m_135815_();
            try {
                switch (path) {
                    // Each call adds values 0 to count-1 under the given key. For example, lobster
                    // yields "Variant" 0 to 5, keyed "lobster_v0" to "lobster_v5".
                    case "lobster" -> amIntVariants(out, type, 6, "Variant");
                    case "comb_jelly" -> amIntVariants(out, type, 3, "Variant");
                    case "hummingbird" -> amIntVariants(out, type, 3, "Variant");
                    case "mantis_shrimp" -> amIntVariants(out, type, 4, "Variant");
                    case "orca" -> amIntVariants(out, type, 4, "Variant");
                    case "enderiophage" -> amIntVariants(out, type, 3, "Variant");
                    // terrapin uses "TurtleType" 0 to 5, matching the six TurtleType names in the
                    // display branch.
                    case "terrapin" -> amIntVariants(out, type, 6, "TurtleType");
                    // mimic_octopus uses "MimicState" 0 and 1, displayed as "Default" for 0 and
                    // "Mimicking" for any value above 0.
                    case "mimic_octopus" -> amIntVariants(out, type, 2, "MimicState");
                    // Each boolean path adds a false entry and then a true entry. For example,
                    // elephant keys "elephant_notusked" and "elephant_tusked".
                    case "elephant" -> amBoolVariants(out, type, "Tusked");
                    case "tiger" -> amBoolVariants(out, type, "White");
                    case "cachalot_whale" -> amBoolVariants(out, type, "Albino");
                    case "crocodile" -> amBoolVariants(out, type, "Desert");
                    case "bison" -> amBoolVariants(out, type, "Snowy");
                    case "gorilla" -> amBoolVariants(out, type, "Silverback");
                    case "gelada_monkey" -> amBoolVariants(out, type, "Leader");
                    case "moose" -> {
                        // Four combinations of "Antlered" and "Snowy". Snowy false with Antlered
                        // true keys as "moose_normal_male", because the key generator appends
                        // Snowy before Antlered.
                        for (boolean antlered : new boolean[]{false, true}) {
                            for (boolean snowy : new boolean[]{false, true}) {
                                CompoundTag t = new CompoundTag();
                                t.m_128379_("Antlered", antlered);
                                t.m_128379_("Snowy", snowy);
                                out.add(new MorphVariant(type, t));
                            }
                        }
                    }
                    // Other alexsmobs paths add nothing, so the list comes back empty.
                    default -> { }
                }
            } catch (Exception ignored) { }
            // Every alexsmobs type returns here, filled or not, even when the switch threw.
            return out;
        }

        // Other types: no enumerable variants
        return out;
    }

    /** Packed id of a tropical fish pattern, read from its int field by reflection. */
    private static int patternPackedId(TropicalFish.Pattern pat) {
        // Takes the first non-static int field the reflection array yields for
        // TropicalFish.Pattern and reads it from this constant. Any Exception, or no such field,
        // falls back to the ordinal.
        try {
            for (java.lang.reflect.Field f : TropicalFish.Pattern.class.getDeclaredFields()) {
                if (f.getType() == int.class && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    return f.getInt(pat);
                }
            }
        } catch (Exception ignored) { }
        return pat.ordinal();
    }

    /**
     * Adds count variants, numbered 0 to count-1, under the given key. A count of 0 adds nothing.
     */
    private static void amIntVariants(java.util.List<MorphVariant> out, EntityType<?> type, int count, String key) {
        for (int v = 0; v < count; v++) {
            CompoundTag t = new CompoundTag();
            t.m_128405_(key, v);
            out.add(new MorphVariant(type, t));
        }
    }

    /**
     * Adds exactly two variants in the order false, then true.
     */
    private static void amBoolVariants(java.util.List<MorphVariant> out, EntityType<?> type, String key) {
        for (boolean b : new boolean[]{false, true}) {
            CompoundTag t = new CompoundTag();
            t.m_128379_(key, b);
            out.add(new MorphVariant(type, t));
        }
    }

    public static boolean isGiantVariant(CompoundTag nbt) {
        // Checks only the "Giant" key, not the type. The overload below adds the type check.
        return nbt != null && nbt.m_128471_("Giant");
    }

    public static boolean isGiantVariant(MorphVariant variant) {
        // Also requires type f_20501_, so a "Giant" key on any other type is not treated as a
        // giant.
        return variant != null && variant.getType() == EntityType.f_20501_ && isGiantVariant(variant.getNbtData());
    }

    /**
     * The giant scale wins first. Next comes a positive dragon age factor. Every other variant,
     * including null, gets 1.
     */
    public static float variantSizeScale(MorphVariant variant) {
        if (isGiantVariant(variant)) return ZOMBIE_GIANT_SCALE;

        // Ice and Fire dragon age presets scale with the dragon's age.
        float dragonScale = dragonAgeFactor(variant);
        if (dragonScale > 0f) return dragonScale;

        return 1.0F;
    }

    /** 0.35 (tiny hatchling) -> 1.0 (full grown) for Ice and Fire dragon age
     *  variants, or 0 when not applicable. */
    public static float dragonAgeFactor(MorphVariant variant) {
        // Returns 0, meaning not applicable, for a null variant, a null tag, or a tag without
        // "AgeTicks". variantSizeScale treats 0 as "use 1".
        if (variant == null || variant.getNbtData() == null
                || !variant.getNbtData().m_128441_("AgeTicks")) return 0f;
        EntityType<?> t = variant.getType();
        // Only the three iceandfire dragon types get a factor. An "AgeTicks" key on another type
        // is ignored.
        if (t == null || !MorphVariant.isIceAndFireDragon(t)) return 0f;
        int ageTicks = variant.getNbtData().m_128451_("AgeTicks");
        // The ratio is clamped to [0, 1] over 3000000 ticks. 600000 ticks gives 0.2 and a factor
        // of 0.35 + 0.13 = 0.48. 24000 ticks gives about 0.355. 125 days or more gives 1.0, and a
        // negative age gives 0.35.
        float ratio = Math.max(0f, Math.min(1f, ageTicks / (float) (125 * 24000)));
        return 0.35f + 0.65f * ratio;
    }

    /** A measured snapshot of one Ice and Fire dragon age stage. */
    public static final class DragonData {
        /**
         * Width, height and eye height are the scaled measurements. The three attribute values are
         * read off the created entity. renderSize is the raw getRenderSize result, or 1.
         */
        public final float width, height, eyeHeight, maxHealth, attackDamage,
                movementSpeed, renderSize;
        public DragonData(float width, float height, float eyeHeight, float maxHealth,
                float attackDamage, float movementSpeed, float renderSize) {
            this.width = width; this.height = height; this.eyeHeight = eyeHeight;
            this.maxHealth = maxHealth; this.attackDamage = attackDamage;
            this.movementSpeed = movementSpeed; this.renderSize = renderSize;
        }
    }

    /** Measured Ice and Fire dragon data keyed by type + age in days. */
    private static final java.util.Map<String, DragonData> DRAGON_DATA_CACHE =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Measures an Ice and Fire dragon at the variant's AgeTicks by creating a
     *  fresh dragon of the type in the level; null when not applicable or on
     *  failure. */
    public static DragonData dragonDataAtAge(EntityType<?> type, CompoundTag variantNbt,
            net.minecraft.world.level.Level level) {
        // Non-dragon types and a null level return null before the cache is consulted.
        if (type == null || !isIceAndFireDragon(type)) return null;
        if (level == null) return null;
        // A null tag or a missing "AgeTicks" is measured as whatever m_128451_ yields for the
        // absent key.
        int ageTicks = variantNbt != null ? variantNbt.m_128451_("AgeTicks") : 0;
        // Whole days only, with negatives clamped to 0. 610000 ticks gives 25, the same day count
        // and cache entry as the 25-day preset.
        int ageDays = Math.max(0, ageTicks / 24000);
        // The cache key is the registry id text plus "#" and the day count, e.g.
        // "iceandfire:fire_dragon#25". It includes no level, so the first successful measurement
        // for a type and day count is returned for every later level.
        String cacheKey = String.valueOf(EntityType.m_20613_(type)) + "#" + ageDays;
        DragonData cached = DRAGON_DATA_CACHE.get(cacheKey);
        // Concurrent misses may each build an entity; the map keeps whichever put runs last.
        if (cached != null) return cached;
        try {
            // Creates a new entity with m_20615_. If the result is not a LivingEntity, the method
            // returns null and caches nothing.
            Entity e = type.m_20615_(level);
            if (e == null || !(e instanceof LivingEntity living)) return null;
            try {
                // setAgeInDays is looked up as a public method on the entity's runtime class. If
                // the lookup or the call fails, the entity keeps its initial age.
                java.lang.reflect.Method m = e.getClass().getMethod("setAgeInDays", int.class);
                m.invoke(e, ageDays);
            } catch (Exception ignored) { }
            float rs = 1.0F;
            try {
                // A missing getRenderSize method or a non-Number result leaves the render size at
                // 1.0.
                java.lang.reflect.Method rsm = e.getClass().getMethod("getRenderSize");
                Object v = rsm.invoke(e);
                if (v instanceof Number n) rs = n.floatValue();
            } catch (Exception ignored) { }
            net.minecraft.world.entity.EntityDimensions reg = type.m_20680_();
            // scaleF is the larger of 0.35 and render size times 0.35: render size 1 gives 0.35,
            // and render size 4 gives 1.4. Both dimensions from m_20680_ are multiplied by it and
            // then floored at 0.1.
            float scaleF = Math.max(0.35f, rs * 0.35f);
            float w = Math.max(0.1f, reg.f_20377_ * scaleF);
            float h = Math.max(0.1f, reg.f_20378_ * scaleF);
            // These defaults stand for any attribute the entity does not have.
            float maxHealth = 20, attack = 1, speed = 0.3f;
            if (living.m_21051_(Attributes.f_22276_) != null)
                maxHealth = (float) living.m_21051_(Attributes.f_22276_).m_22135_();
            if (living.m_21051_(Attributes.f_22281_) != null)
                attack = (float) living.m_21051_(Attributes.f_22281_).m_22135_();
            if (living.m_21051_(Attributes.f_22279_) != null)
                speed = (float) living.m_21051_(Attributes.f_22279_).m_22135_();
            // The eye height comes from MorphEyeAnchor.up applied to the raw render size, not from
            // the scaled height computed above.
            float eye = (float) MorphEyeAnchor.up(rs);
            DragonData data = new DragonData(w, h, eye, maxHealth, attack, speed, rs);
            // Only a fully built result is cached. A Throwable returns null, so the next call
            // retries the measurement.
            DRAGON_DATA_CACHE.put(cacheKey, data);
            return data;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The sources are tried in order: an MCA snapshot, CobblemonSupport, the berk variant, the
     * giant mapping, the per-type branches, then the alexsmobs or iceandfire save-data copy. An
     * ageable-mob baby check runs last, and only if the tag is still empty.
     */
    public static CompoundTag extractVariantNBT(Entity entity) {
        // MCA villagers: use the MCA snapshot when one is available.
        if (McaSupport.isMcaVillager(entity)) {
            // A non-null MCA snapshot is returned as is. A null snapshot lets the entity be
            // treated like any other.
            CompoundTag mca = McaSupport.snapshot(entity);
            if (mca != null) return mca;
        }
        CompoundTag variant = new CompoundTag();
        EntityType<?> type = entity.m_6095_();
        ResourceLocation typeKey = EntityType.m_20613_(type);
        if (typeKey != null && CobblemonSupport.isCobblemonType(type)) {
            try {
                // A null result or an Exception from CobblemonSupport falls through to the
                // branches below instead of returning.
                CompoundTag cobble = CobblemonSupport.buildVariantNbtFromEntity(entity);
                if (cobble != null) return cobble;
            } catch (Exception ignored) { }
        }
        // Berk entities return a tag holding only "variant". Nothing else about them, not even
        // baby state, reaches the key.
        if (typeKey != null && BERK_NS.equals(typeKey.m_135827_())) {
            // Dragons of Berk keep their appearance variant in save NBT "variant".
            return berkVariantTag(berkVariantOf(entity));
        }

        // Giants are stored as the giant zombie variant.
        if (type == EntityType.f_20454_) {
            // The same two keys as the giant preset in allVariantsFor, so the key generator's
            // "Giant" check applies once the type is f_20501_.
            variant.m_128379_("Giant", true);
            variant.m_128379_("IsBaby", false);
            return variant;
        }

        if (type == EntityType.f_20457_ && entity instanceof Horse horse) {
            try {
                // The packed value is read through readIntEntityData, trying the field name
                // "DATA_ID_TYPE" first and "f_30686_" second. Both returning -1 leaves "Variant"
                // unset.
                int packed = readIntEntityData(horse, "DATA_ID_TYPE");
                if (packed < 0) packed = readIntEntityData(horse, "f_30686_");
                if (packed >= 0) {
                    variant.m_128405_("Variant", packed);
                    String[] horseColors = {"White", "Creamy", "Chestnut", "Brown", "Black", "Gray", "Dark Brown"};
                    // The low 8 bits select the colour name. Packed 513 gives 513 & 0xFF = 1,
                    // "Creamy". Packed 262 gives 6, "Dark Brown". Values from 7 to 255 get no
                    // name.
                    int colorId = packed & 0xFF;
                    if (colorId >= 0 && colorId < horseColors.length) {
                        variant.m_128359_("ColorName", horseColors[colorId]);
                    }
                }
            } catch (Exception ignored) { }
            try {
                // Baby state comes from m_6162_. The catch block below is a fallback used only if
                // that call throws.
                variant.m_128379_("IsBaby", horse.m_6162_());
            } catch (Exception ignored) {
                try {
                    // The fallback looks up a field named "age" declared on the entity's runtime
                    // class; getDeclaredField does not search superclasses. A negative age counts
                    // as a baby, and a failed lookup leaves "IsBaby" unset. The same pattern
                    // repeats in the branches below.
                    java.lang.reflect.Field f = horse.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(horse);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored2) { }
            }
        } else if (type == EntityType.f_20560_ && entity instanceof Donkey d) {
            // This branch and the next three record only baby state. The key generator gives these
            // types their plain name plus "_baby".
            try { variant.m_128379_("IsBaby", d.m_6162_()); } catch (Exception ignored2) {
                try {
                    java.lang.reflect.Field f = d.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(d);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored3) { }
            }
        } else if (type == EntityType.f_20503_ && entity instanceof Mule m) {
            try { variant.m_128379_("IsBaby", m.m_6162_()); } catch (Exception ignored2) {
                try {
                    java.lang.reflect.Field f = m.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(m);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored3) { }
            }
        } else if (type == EntityType.f_20525_ && entity instanceof SkeletonHorse sh) {
            try { variant.m_128379_("IsBaby", sh.m_6162_()); } catch (Exception ignored2) {
                try {
                    java.lang.reflect.Field f = sh.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(sh);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored3) { }
            }
        } else if (type == EntityType.f_20502_ && entity instanceof ZombieHorse zh) {
            try { variant.m_128379_("IsBaby", zh.m_6162_()); } catch (Exception ignored2) {
                try {
                    java.lang.reflect.Field f = zh.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(zh);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored3) { }
            }
        } else if (type == EntityType.f_20520_ && entity instanceof Sheep sheep) {
            // Stored as a byte of the m_41060_ id, the same tag type the sheep presets use.
            variant.m_128344_("Color", (byte) sheep.m_29874_().m_41060_());
            try {
                variant.m_128379_("IsBaby", sheep.m_6162_());
            } catch (Exception ignored) {
                try {
                    java.lang.reflect.Field f = sheep.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(sheep);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored2) { }
            }
        } else if (type == EntityType.f_20508_ && entity instanceof Parrot parrot) {
            try {
                Parrot.Variant pv = parrot.m_28554_();
                // "VariantName" is stored alongside the number. The key uses only "Variant", so
                // the name never distinguishes entries.
                variant.m_128405_("Variant", pv.m_262504_());
                variant.m_128359_("VariantName", pv.m_7912_());
            } catch (Exception ignored) { }
            try {
                variant.m_128379_("IsBaby", parrot.m_6162_());
            } catch (Exception ignored) {
                try {
                    java.lang.reflect.Field f = parrot.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(parrot);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored2) { }
            }
        } else if (type == EntityType.f_20499_ && entity instanceof Wolf wolf) {
            try {
                variant.m_128379_("IsBaby", wolf.m_6162_());
            } catch (Exception ignored) {
                try {
                    java.lang.reflect.Field f = wolf.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(wolf);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored2) { }
            }
            // "CollarColor" is recorded only when m_21824_ is true. It becomes part of the key,
            // e.g. "wolf_<colour>", so a wolf without it keys as plain "wolf".
            if (wolf.m_21824_()) {
                variant.m_128359_("CollarColor", wolf.m_30428_().m_41065_());
            }
        } else if (type == EntityType.f_20553_ && entity instanceof Cat cat) {
            // Index order must match the names array in the key generator and the catTypes array
            // in the display name, because all three translate "Variant" the same way.
            String[] variantNames = {"tabby", "tuxedo", "red", "siamese", "british_shorthair",
                    "calico", "persian", "ragdoll", "white", "black", "jellie"};
            try {
                var catVariant = cat.m_28554_();
                ResourceLocation key = net.minecraft.core.registries.BuiltInRegistries.f_256754_.m_7981_(catVariant);
                if (key != null) {
                    // Store the full registry id.
                    variant.m_128359_("variant", key.toString());
                    // Keep the legacy int for the 11 vanilla names.
                    String path = key.m_135815_();
                    // For example, the path "calico" gives index 5. A path not in the list leaves
                    // "Variant" unset.
                    for (int i = 0; i < variantNames.length; i++) {
                        if (variantNames[i].equals(path)) { variant.m_128405_("Variant", i); break; }
                    }
                }
            } catch (Exception ignored) { }
            try {
                variant.m_128379_("IsBaby", cat.m_6162_());
            } catch (Exception ignored) {
                try {
                    java.lang.reflect.Field f = cat.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(cat);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored2) { }
            }
            if (cat.m_21824_()) {
                // Recorded under the same condition as the wolf collar, but the cat key ignores
                // it, so cats with different collars share a key.
                variant.m_128359_("CollarColor", cat.m_28166_().m_41065_());
            }
        } else if (type == EntityType.f_20517_ && entity instanceof Rabbit rabbit) {
            try {
                // These numbers match the rabbit presets, including 99. An unrecognised type
                // string falls to 0 and shares a key with "brown".
                int rabbitType = switch (rabbit.m_28554_().m_7912_()) {
                    case "brown" -> 0;
                    case "white" -> 1;
                    case "black" -> 2;
                    case "white_splotched" -> 3;
                    case "gold" -> 4;
                    case "salt" -> 5;
                    case "evil" -> 99; // killer bunny
                    default -> 0;
                };
                variant.m_128405_("RabbitType", rabbitType);
            } catch (Exception ignored) { }

            try {
                variant.m_128379_("IsBaby", rabbit.m_6162_());
            } catch (Exception ignored) {
                try {
                    java.lang.reflect.Field f = rabbit.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(rabbit);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored2) { }
            }
        } else if ((type == EntityType.f_20466_ || type == EntityType.f_20488_) && entity instanceof Llama llama) {
            try {
                // The same string-to-number mapping as the llama presets, so captured and listed
                // llamas produce the same key.
                int llamaType = switch (llama.m_28554_().m_7912_()) {
                    case "brown" -> 2;
                    case "white" -> 1;
                    case "gray" -> 3;
                    default -> 0; // creamy
                };
                variant.m_128405_("Variant", llamaType);
            } catch (Exception ignored) { }

            try {
                variant.m_128379_("IsBaby", llama.m_6162_());
            } catch (Exception ignored) {
                try {
                    java.lang.reflect.Field f = llama.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(llama);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored2) { }
            }
        } else if (type == EntityType.f_20452_ && entity instanceof Fox fox) {
            try {
                // If reading the type throws, the catch below stores "red", so a captured fox
                // always carries a "Type".
                variant.m_128359_("Type", fox.m_28554_().m_7912_());
            } catch (Exception ignored) {
                // Fall back to red
                variant.m_128359_("Type", "red");
            }

            try {
                variant.m_128379_("IsBaby", fox.m_6162_());
            } catch (Exception ignored) {
                try {
                    java.lang.reflect.Field f = fox.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(fox);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored2) { }
            }
        } else if (type == EntityType.f_20504_ && entity instanceof MushroomCow mc) {
            try {
                // Stores the type string the mushroom presets also use, so the key
                // "mooshroom_<type>" matches the listed entries.
                variant.m_128359_("Type", mc.m_28554_().m_7912_());
                // "brown" or "red"
            } catch (Exception ignored) { }

            try {
                variant.m_128379_("IsBaby", mc.m_6162_());
            } catch (Exception ignored2) {
                try {
                    java.lang.reflect.Field f = mc.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(mc);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored3) { }
            }
        } else if (type == EntityType.f_20489_ && entity instanceof TropicalFish tf) {
            // Uses the same two-name lookup as the packed value above: "DATA_VARIANT_ID" first,
            // then "f_30011_". If both fail, "Variant" is left out.
            int packed = readIntEntityData(tf, "DATA_VARIANT_ID");
            if (packed < 0) packed = readIntEntityData(tf, "f_30011_");
            if (packed >= 0) {
                variant.m_128405_("Variant", packed);
            }
        } else if (type == EntityType.f_20516_ && entity instanceof Pufferfish puf) {
            try {
                // "PuffState" comes straight from m_29631_, with the same meaning as the three
                // preset states 0 to 2.
                variant.m_128405_("PuffState", puf.m_29631_());
            } catch (Exception ignored) { }
        } else if (type == EntityType.f_147039_ && entity instanceof Axolotl axo) {
            try {
                // Three sources are tried in turn: the enum ordinal, the static DATA_VARIANT_ID
                // accessor read through m_20088_, and finally an int field named "variant". The
                // first that succeeds wins.
                int variantId = axo.m_28554_().ordinal();
                variant.m_128405_("Variant", variantId);
            } catch (Exception e) {
                // Fallback to reflection if ordinal fails
                try {
                    java.lang.reflect.Field dataAccessor = Axolotl.class.getDeclaredField("DATA_VARIANT_ID");
                    dataAccessor.setAccessible(true);
                    net.minecraft.network.syncher.EntityDataAccessor<Integer> accessor =
                        (net.minecraft.network.syncher.EntityDataAccessor<Integer>) dataAccessor.get(null);
                    variant.m_128405_("Variant", axo.m_20088_().m_135370_(accessor));
                } catch (Exception e2) {
                    // Last resort: hardcoded private field
                    try {
                        java.lang.reflect.Field f = Axolotl.class.getDeclaredField("variant");
                        f.setAccessible(true);
                        variant.m_128405_("Variant", f.getInt(axo));
                    } catch (Exception ignored) { }
                }
            }
            try {
                variant.m_128379_("IsBaby", axo.m_6162_());
            } catch (Exception ignored) {
                try {
                    java.lang.reflect.Field f = axo.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(axo);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored2) { }
            }
        } else if (type == EntityType.f_217012_ && entity instanceof Frog frog) {
            try {
                // Reads the static DATA_VARIANT_ID accessor reflectively and resolves it against
                // the entity's m_20088_ data. If that fails, the int field "f_218431_" is read
                // instead.
                java.lang.reflect.Field dataField = Frog.class.getDeclaredField("DATA_VARIANT_ID");
                dataField.setAccessible(true);
                @SuppressWarnings("unchecked")
                net.minecraft.network.syncher.EntityDataAccessor<Integer> accessor = (net.minecraft.network.syncher.EntityDataAccessor<Integer>) dataField.get(null);
                int variantId = (Integer) frog.m_20088_().m_135370_(accessor);
                variant.m_128405_("Variant", variantId);
            } catch (Exception e) {
                try {
                    java.lang.reflect.Field f = Frog.class.getDeclaredField("f_218431_");
                    f.setAccessible(true);
                    variant.m_128405_("Variant", f.getInt(frog));
                } catch (Exception ignored) { }
            }
        } else if (type == EntityType.f_20492_ && entity instanceof Villager villager) {
            try {
                // Records the profession path, the villager type path and the level. The key uses
                // profession and level, and "Type" is carried but not keyed.
                var data = villager.m_7141_();
                var pk = ForgeRegistries.VILLAGER_PROFESSIONS.getKey(data.m_35571_());
                if (pk != null) variant.m_128359_("Profession", pk.m_135815_());
                var tk = net.minecraft.core.registries.BuiltInRegistries.f_256934_.m_7981_(data.m_35560_());
                if (tk != null) variant.m_128359_("Type", tk.m_135815_());
                variant.m_128405_("Level", data.m_35576_());
            } catch (Exception ignored) { }
        } else if (type == EntityType.f_20530_ && entity instanceof ZombieVillager zv) {
            try {
                // The zombie form records profession and type but no "Level", matching its presets
                // and its key "zombievillager_<profession>".
                var pk = ForgeRegistries.VILLAGER_PROFESSIONS.getKey(zv.m_7141_().m_35571_());
                if (pk != null) variant.m_128359_("Profession", pk.m_135815_());
                // The biome type is recorded as well; it selects the skin.
                var tk = net.minecraft.core.registries.BuiltInRegistries.f_256934_
                        .m_7981_(zv.m_7141_().m_35560_());
                if (tk != null) variant.m_128359_("Type", tk.m_135815_());
            } catch (Exception ignored) { }
        } else if ((type == EntityType.f_20501_ || type == EntityType.f_20458_ || type == EntityType.f_20562_)
                && entity instanceof Zombie zombie) {
            try {
                // For the three zombie types only baby state is recorded. A giant tag never comes
                // from this branch.
                variant.m_128379_("IsBaby", zombie.m_6162_());
            } catch (Exception ignored) {
                try {
                    java.lang.reflect.Field f = zombie.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(zombie);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored2) { }
            }
        } else if ((type == EntityType.f_20524_ || type == EntityType.f_20481_ || type == EntityType.f_20497_)
                && entity instanceof AbstractSkeleton) {
            // No variant data for skeletons.
            variant.m_128379_("IsBaby", false);
        } else if (type == EntityType.f_20558_ && entity instanceof Creeper creeper) {
            try {
                // Reads the private "powered" field declared on Creeper. If that fails, the key is
                // left out and the key stays "creeper".
                java.lang.reflect.Field f = Creeper.class.getDeclaredField("powered");
                f.setAccessible(true);
                variant.m_128379_("powered", f.getBoolean(creeper));
            } catch (Exception ignored) { }
        } else if ((type == EntityType.f_20526_ || type == EntityType.f_20468_) && entity instanceof Slime slime) {
            // Records the raw m_33632_ size. The display name adds one only when it is above zero.
            variant.m_128405_("Size", slime.m_33632_());
        } else if (type == EntityType.f_20509_ && entity instanceof Phantom phantom) {
            try {
                // Reads the "phantomSize" field declared on Phantom. If that fails, "Size" is left
                // out.
                java.lang.reflect.Field f = Phantom.class.getDeclaredField("phantomSize");
                f.setAccessible(true);
                variant.m_128405_("Size", f.getInt(phantom));
            } catch (Exception ignored) { }
        } else if (type == EntityType.f_20521_ && entity instanceof Shulker shulker) {
            try {
                // The colour is read from the f_103851_ field by reflection.
                java.lang.reflect.Field dyeField = Shulker.class.getDeclaredField("f_103851_");
                dyeField.setAccessible(true);
                // Only a DyeColor value is stored, as its m_41060_ id. Anything else, including
                // null, leaves "Color" out, and the key stays "shulker".
                Object dyeObj = dyeField.get(shulker);
                if (dyeObj instanceof DyeColor dyeColor) {
                    variant.m_128405_("Color", dyeColor.m_41060_());
                }
            } catch (Exception ignored) { }
        } else if ((type == EntityType.f_20511_ || type == EntityType.f_20512_ || type == EntityType.f_20531_)
                && entity instanceof net.minecraft.world.entity.monster.piglin.AbstractPiglin piglin) {
            try {
                // For the three piglin-family types only baby state is recorded, matching their
                // plain-name-plus-"_baby" keys.
                variant.m_128379_("IsBaby", piglin.m_6162_());
            } catch (Exception ignored) {
                try {
                    java.lang.reflect.Field f = piglin.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(piglin);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored2) { }
            }
        } else if (type == EntityType.f_20507_ && entity instanceof Panda panda) {
            try {
                // Both genes are recorded, so the key and display name can show "brown" when
                // either gene is brown.
                variant.m_128359_("MainGene", panda.m_29154_().m_7912_());
                variant.m_128359_("HiddenGene", panda.m_29155_().m_7912_());
            } catch (Exception ignored) { }
            try {
                variant.m_128379_("IsBaby", panda.m_6162_());
            } catch (Exception ignored) {
                try {
                    java.lang.reflect.Field f = panda.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(panda);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored2) { }
            }
        } else if (type == EntityType.f_20514_ && entity instanceof PolarBear pb) {
            try {
                variant.m_128379_("IsBaby", pb.m_6162_());
            } catch (Exception ignored) {
                try {
                    java.lang.reflect.Field f = pb.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(pb);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored2) { }
            }
        } else if (type == EntityType.f_20490_ && entity instanceof Turtle turtle) {
            try {
                variant.m_128379_("IsBaby", turtle.m_6162_());
            } catch (Exception ignored) {
                try {
                    java.lang.reflect.Field f = turtle.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(turtle);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored2) { }
            }
        } else if ((type == EntityType.f_20559_ && entity instanceof Dolphin)
                || ((type == EntityType.f_147034_ || type == EntityType.f_20480_) && entity instanceof Squid)) {
            // No variant data.
        } else if (type == EntityType.f_20550_ && entity instanceof Bee bee) {
            // "HasStung" is recorded, but neither the key nor the display name reads it.
            variant.m_128379_("HasStung", bee.m_27857_());
            try {
                variant.m_128379_("IsBaby", bee.m_6162_());
            } catch (Exception ignored) {
                try {
                    java.lang.reflect.Field f = bee.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(bee);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored2) { }
            }
        } else if (type == EntityType.f_147035_ && entity instanceof Goat goat) {
            try {
                variant.m_128379_("IsBaby", goat.m_6162_());
            } catch (Exception ignored) {
                try {
                    java.lang.reflect.Field f = goat.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(goat);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored2) { }
            }
            try {
                // Goats have horns; capture horn state — left + right horn present
                variant.m_128379_("HasLeftHorn", goat.m_218758_());
                // Horn flags feed the key's "_hornless" and "_onehorn" suffixes, and two horns add
                // no suffix.
                variant.m_128379_("HasRightHorn", goat.m_218759_());
            } catch (Exception ignored) { }
            // Screaming goat — separate boolean
            try {
                // Screaming state adds "_screaming" to the key and "(Screaming)" to the display
                // name.
                variant.m_128379_("IsScreamingGoat", goat.m_149397_());
            } catch (Exception ignored) { }
        } else if (type == EntityType.f_20505_ && entity instanceof Ocelot ocelot) {
            try {
                variant.m_128379_("IsBaby", ocelot.m_6162_());
            } catch (Exception ignored) {
                try {
                    java.lang.reflect.Field f = ocelot.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(ocelot);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored2) { }
            }
        } else if (type == EntityType.f_20456_ && entity instanceof Hoglin hoglin) {
            try {
                variant.m_128379_("IsBaby", hoglin.m_6162_());
            } catch (Exception ignored) {
                try {
                    java.lang.reflect.Field f = hoglin.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(hoglin);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored2) { }
            }
        } else if (type == EntityType.f_20500_ && entity instanceof Zoglin zoglin) {
            try {
                variant.m_128379_("IsBaby", zoglin.m_6162_());
            } catch (Exception ignored) {
                try {
                    java.lang.reflect.Field f = zoglin.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    int age = f.getInt(zoglin);
                    variant.m_128379_("IsBaby", age < 0);
                } catch (Exception ignored2) { }
            }
        } else if (type == EntityType.f_20518_ && entity instanceof Ravager) {
            // Ravagers have no variants
        } else if (type == EntityType.f_20568_ && entity instanceof Evoker) {
            // No variant data
        } else if (type == EntityType.f_20493_ && entity instanceof Vindicator) {
            // A constant false is recorded for this type and the next two, so the tag is never
            // empty and the ageable fallback at the end does not run for them.
            variant.m_128379_("IsBaby", false);
        } else if (type == EntityType.f_20459_ && entity instanceof Illusioner) {
            variant.m_128379_("IsBaby", false);
        } else if (type == EntityType.f_20513_ && entity instanceof Pillager) {
            variant.m_128379_("IsBaby", false);
        } else if (type == EntityType.f_20494_ && entity instanceof WanderingTrader) {
            // no-op
        } else {
            // AlexsMobs entries: read the variant fields from the entity's
            // save NBT (entity.m_20240_).
            ResourceLocation key = EntityType.m_20613_(type);
            // alexsmobs entities copy their variant keys from save data. The same path list
            // decides which keys the key generator later finds.
            if (key != null && "alexsmobs".equals(key.m_135827_())) {
                extractAlexsMobsVariant(entity, key.m_135815_(), variant);
            } else if (key != null && "iceandfire".equals(key.m_135827_())
                    && (key.m_135815_().equals("fire_dragon")
                        || key.m_135815_().equals("ice_dragon")
                        || key.m_135815_().equals("lightning_dragon"))) {
                // IAF dragons: copy age and gender from the save NBT.
                try {
                    // For the three iceandfire dragons, "AgeTicks" and "Gender" are copied from
                    // save data if present. The key uses only the whole days of "AgeTicks", so
                    // gender does not distinguish entries.
                    CompoundTag full = new CompoundTag();
                    entity.m_20240_(full);
                    if (full.m_128441_("AgeTicks")) variant.m_128405_("AgeTicks", full.m_128451_("AgeTicks"));
                    if (full.m_128441_("Gender")) variant.m_128379_("Gender", full.m_128471_("Gender"));
                } catch (Exception ignored) { }
            }
        }

        // An otherwise empty snapshot of an ageable mob still records baby state,
        // falling back to the age field when isBaby fails.
        if (variant.m_128456_() && entity instanceof net.minecraft.world.entity.AgeableMob ageable) {
            // Runs only when no branch wrote anything. "IsBaby" is added only when the mob is a
            // baby, so an adult leaves an empty tag, which keys as the plain type.
            boolean baby = false;
            try { baby = ageable.m_6162_(); } catch (Exception ignored) {
                try {
                    java.lang.reflect.Field f = ageable.getClass().getDeclaredField("age");
                    f.setAccessible(true);
                    baby = f.getInt(ageable) < 0;
                } catch (Exception ignored2) { }
            }
            if (baby) variant.m_128379_("IsBaby", true);
        }
        // May be empty. A type that reached no branch, or whose branch caught every failure, ends
        // up as the plain form.
        return variant;
    }

    /**
     * Returns -1 when the field is missing, when it does not hold an EntityDataAccessor, or on any
     * Exception. Callers use -1 as the signal to try the next field name.
     */
    private static int readIntEntityData(Entity entity, String fieldName) {
        try {
            // The accessor is a static field read with a null receiver, searched only among fields
            // declared on the entity's runtime class.
            java.lang.reflect.Field dataField = entity.getClass().getDeclaredField(fieldName);
            dataField.setAccessible(true);
            Object acc = dataField.get(null);
            if (!(acc instanceof net.minecraft.network.syncher.EntityDataAccessor<?> rawAcc)) return -1;
            @SuppressWarnings("unchecked")
            net.minecraft.network.syncher.EntityDataAccessor<Integer> intAcc =
                    (net.minecraft.network.syncher.EntityDataAccessor<Integer>) rawAcc;
            // The accessor is treated as an Integer accessor without a check on its value type. A
            // mismatch surfaces as an exception here and becomes -1.
            return (Integer) entity.m_20088_().m_135370_(intAcc);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /** Copies the AlexsMobs variant keys for the given entity path from the
     *  entity's save NBT into {@code variant}. */
    private static void extractAlexsMobsVariant(Entity entity, String path, CompoundTag variant) {
        try {
            CompoundTag full = new CompoundTag();
            // The entity writes its full save data into a fresh tag, and only the selected keys
            // are copied out of it.
            entity.m_20240_(full);

            // The save-data keys that define each path's variant: terrapin copies six, moose two,
            // and every other listed path one. Unknown paths return without adding anything.
            String[] ss = switch (path) {
                case "lobster", "comb_jelly", "hummingbird", "mantis_shrimp", "orca", "enderiophage" -> new String[]{"Variant"};
                case "terrapin" -> new String[]{"TurtleType", "ShellType", "SkinType", "TurtleColor", "ShellColor", "SkinColor"};
                case "mimic_octopus" -> new String[]{"MimicState"};
                case "elephant" -> new String[]{"Tusked"};
                case "tiger" -> new String[]{"White"};
                case "cachalot_whale" -> new String[]{"Albino"};
                case "crocodile" -> new String[]{"Desert"};
                case "bison" -> new String[]{"Snowy"};
                case "gorilla" -> new String[]{"Silverback"};
                case "gelada_monkey" -> new String[]{"Leader"};
                case "moose" -> new String[]{"Antlered", "Snowy"};
                default -> null;
            };
            if (ss == null) return;
            // Each key is copied only when present, with its tag as stored. Absent keys stay
            // absent, so the key generator skips their suffixes.
            for (String k : ss) if (full.m_128441_(k)) variant.m_128365_(k, full.m_128423_(k));
        } catch (Exception ignored) { }
    }

    /**
     * The first matching branch builds the key. Several branches require a specific tag key; a tag
     * without it falls through to later branches and may end at the default type-name form.
     */
    private static String generateVariantKey(EntityType<?> type, CompoundTag nbt) {
        // MCA villagers are keyed by their UUID.
        if (McaSupport.isMcaVariantNbt(nbt)) {
            // MCA variants are keyed only by "McaUUID" with its dashes removed. No other tag
            // content affects the key.
            return "mca_" + nbt.m_128461_("McaUUID").replace("-", "");
        }
        StringBuilder key = new StringBuilder();
        ResourceLocation typeKey = EntityType.m_20613_(type);

        if (type == EntityType.f_20457_ && nbt.m_128441_("Variant")) {
            // For example, "Variant" 513 with "IsBaby" true gives "horse_513_baby". The full
            // packed value is used, not just its low 8 bits.
            key.append("horse_").append(nbt.m_128451_("Variant"));
            if (nbt.m_128471_("IsBaby")) key.append("_baby");
        } else if (type == EntityType.f_20520_ && nbt.m_128441_("Color")) {
            if (nbt.m_128471_("Rainbow")) {
                // A rainbow tag keys as "sheep_jeb_" whatever its "Color" holds. The baby suffix
                // can still follow.
                key.append("sheep_jeb_");
            } else {
                // Uses the name DyeColor gives for the stored byte id, so dye 0 and a rainbow tag
                // never share a key.
                key.append("sheep_").append(DyeColor.m_41053_(nbt.m_128445_("Color")).m_41065_());
            }
            if (nbt.m_128471_("IsBaby")) key.append("_baby");
        } else if (type == EntityType.f_20508_ && nbt.m_128441_("Variant")) {
            key.append("parrot_").append(nbt.m_128451_("Variant"));
            if (nbt.m_128471_("IsBaby")) key.append("_baby");
        } else if (type == EntityType.f_20499_) {
            key.append("wolf");
            if (nbt.m_128441_("CollarColor")) key.append("_").append(nbt.m_128461_("CollarColor"));
            if (nbt.m_128471_("IsBaby")) key.append("_baby");
        } else if (type == EntityType.f_20553_) {
            key.append("cat");
            // Prefer the path of the captured full registry id.
            String variantStr = nbt.m_128461_("variant");
            if (!variantStr.isEmpty()) {
                // Only the part after the first colon is kept, so "minecraft:calico" gives
                // "cat_calico". An id without a colon is used whole.
                String path = variantStr.contains(":") ? variantStr.substring(variantStr.indexOf(':') + 1) : variantStr;
                key.append("_").append(path);
            } else if (nbt.m_128441_("Variant")) {
                String[] catNames = {"tabby", "tuxedo", "red", "siamese", "british_shorthair", "calico", "persian", "ragdoll", "white", "black", "jellie"};
                int cv = nbt.m_128451_("Variant");
                // The legacy index is translated through the same eleven names. An out-of-range
                // index is appended as a number, and a tag with neither key gets "_tabby".
                if (cv >= 0 && cv < catNames.length) key.append("_").append(catNames[cv]);
                else key.append("_").append(cv);
            } else key.append("_tabby");
            if (nbt.m_128471_("IsBaby")) key.append("_baby");
        } else if (type == EntityType.f_20517_ && nbt.m_128441_("RabbitType")) {
            key.append("rabbit_").append(nbt.m_128451_("RabbitType"));
            if (nbt.m_128471_("IsBaby")) key.append("_baby");
        } else if (type == EntityType.f_20466_ || type == EntityType.f_20488_) {
            if (nbt.m_128441_("Variant")) key.append("llama_").append(nbt.m_128451_("Variant"));
            if (nbt.m_128471_("IsBaby")) key.append("_baby");
        } else if (type == EntityType.f_20452_) {
            if (nbt.m_128441_("Type")) key.append("fox_").append(nbt.m_128461_("Type"));
            if (nbt.m_128471_("IsBaby")) key.append("_baby");
        } else if (type == EntityType.f_20504_ && nbt.m_128441_("Type")) {
            key.append("mooshroom_").append(nbt.m_128461_("Type"));
            if (nbt.m_128471_("IsBaby")) key.append("_baby");
        } else if (type == EntityType.f_20489_) {
            // Appends both "Variant" and "Pattern" as read by m_128451_, whether or not they are
            // present.
            key.append("tropicalfish_").append(nbt.m_128451_("Variant")).append("_").append(nbt.m_128451_("Pattern"));
        } else if (type == EntityType.f_20516_ && nbt.m_128441_("PuffState")) {
            key.append("pufferfish_").append(nbt.m_128451_("PuffState"));
        } else if (type == EntityType.f_147039_ && nbt.m_128441_("Variant")) {
            key.append("axolotl_").append(nbt.m_128451_("Variant"));
            if (nbt.m_128471_("IsBaby")) key.append("_baby");
        } else if (type == EntityType.f_217012_ && nbt.m_128441_("Variant")) {
            key.append("frog_").append(nbt.m_128451_("Variant"));
        } else if (type == EntityType.f_20492_ && nbt.m_128441_("Profession")) {
            // Profession path and level, e.g. "villager_farmer_1" for a preset with "Level" 1.
            key.append("villager_").append(nbt.m_128461_("Profession")).append("_").append(nbt.m_128451_("Level"));
        } else if (type == EntityType.f_20530_ && nbt.m_128441_("Profession")) {
            key.append("zombievillager_").append(nbt.m_128461_("Profession"));
        } else if (type == EntityType.f_20501_ || type == EntityType.f_20458_ || type == EntityType.f_20562_) {
            // Only f_20501_ with "Giant" true becomes "zombie_giant". The other two types, and
            // non-giant tags, use the type's m_147048_ name plus an optional "_baby".
            if (type == EntityType.f_20501_ && nbt.m_128471_("Giant")) key.append("zombie_giant");
            else {
                key.append(type.m_147048_());
                if (nbt.m_128471_("IsBaby")) key.append("_baby");
            }
        } else if (type == EntityType.f_20558_) {
            key.append("creeper");
            if (nbt.m_128471_("powered")) key.append("_charged");
        } else if (type == EntityType.f_20526_ || type == EntityType.f_20468_) {
            // The type's m_147048_ name joined with the size, so the two slime-like types never
            // share keys.
            key.append(type.m_147048_()).append("_").append(nbt.m_128451_("Size"));
        } else if (type == EntityType.f_20509_) {
            key.append("phantom_").append(nbt.m_128451_("Size"));
        } else if (type == EntityType.f_20521_) {
            key.append("shulker");
            if (nbt.m_128441_("Color")) key.append("_").append(DyeColor.m_41053_(nbt.m_128451_("Color")).m_41065_());
        } else if (type == EntityType.f_20507_ && nbt.m_128441_("MainGene")) {
            // Panda keyed as "panda_<gene>" (or "panda_brown" on a brown gene)
            key.append("panda");
            String main = nbt.m_128461_("MainGene");
            String hidden = nbt.m_128461_("HiddenGene");
            // Brown in either gene gives "_brown". Otherwise the main gene is used, and an empty
            // main gene becomes "normal".
            if ("brown".equals(main) || "brown".equals(hidden)) key.append("_brown");
            else key.append("_").append(main.isEmpty() ? "normal" : main);
            if (nbt.m_128471_("IsBaby")) key.append("_baby");
        } else if (type == EntityType.f_147035_) {
            // Screaming, horn configuration and baby state each get their own
            // key part so each visual variant is a distinct entry.
            key.append("goat");
            // A screaming prefix comes first, then the horn suffix, then the baby suffix, e.g.
            // "goat_screaming_onehorn_baby".
            if (nbt.m_128471_("IsScreamingGoat")) key.append("_screaming");
            boolean goatLeft = nbt.m_128471_("HasLeftHorn");
            boolean goatRight = nbt.m_128471_("HasRightHorn");
            // Horn configuration: no horns, one horn, or two horns (no suffix).
            if (!goatLeft && !goatRight) key.append("_hornless");
            else if (goatLeft != goatRight) key.append("_onehorn");
            if (nbt.m_128471_("IsBaby")) key.append("_baby");
        } else if (type == EntityType.f_20511_ || type == EntityType.f_20512_
                || type == EntityType.f_20531_
                || type == EntityType.f_20560_
                || type == EntityType.f_20503_ || type == EntityType.f_20525_
                || type == EntityType.f_20502_
                || type == EntityType.f_20514_
                || type == EntityType.f_20490_ || type == EntityType.f_20550_
                || type == EntityType.f_20505_
                || type == EntityType.f_20456_ || type == EntityType.f_20500_) {
            // Simple type-name + IsBaby where applicable
            key.append(type.m_147048_());
            // These types carry only baby state, so the key is the m_147048_ name with an optional
            // "_baby".
            if (nbt.m_128471_("IsBaby")) key.append("_baby");
        } else if (type == EntityType.f_20559_ || type == EntityType.f_20480_
                || type == EntityType.f_147034_
                || type == EntityType.f_20518_ || type == EntityType.f_20568_
                || type == EntityType.f_20493_ || type == EntityType.f_20459_
                || type == EntityType.f_20513_ || type == EntityType.f_20494_) {
            // These have no variant data
            key.append(type.m_147048_());
        } else if (typeKey != null && "iceandfire".equals(typeKey.m_135827_())
                && (typeKey.m_135815_().equals("fire_dragon")
                    || typeKey.m_135815_().equals("ice_dragon")
                    || typeKey.m_135815_().equals("lightning_dragon"))) {
            // IAF dragons: key on the dragon + age-in-days bucket so the age
            // presets are distinct entries.
            key.append(typeKey.m_135815_());
            // Integer days, so 600000 ticks gives "_d25". A captured dragon at 610000 ticks keys
            // the same as the 25-day preset.
            int days = nbt.m_128451_("AgeTicks") / 24000;
            key.append("_d").append(days);
        } else if (typeKey != null && CobblemonSupport.isCobblemonType(type)) {
            // Cobblemon supplies its own key.
            key.append(CobblemonSupport.variantKey(type, nbt));
        } else if (typeKey != null && "alexsmobs".equals(typeKey.m_135827_())) {
            // AlexsMobs: every variant field is keyed so each combination
            // is its own distinct entry.
            key.append(typeKey.m_135815_());
            // Suffixes are appended in this fixed order, regardless of tag order. Each appears
            // only when its key is present, so a boolean false still adds its "_normal"-style
            // suffix.
            if (nbt.m_128441_("Variant")) key.append("_v").append(nbt.m_128451_("Variant"));
            if (nbt.m_128441_("TurtleType")) key.append("_t").append(nbt.m_128451_("TurtleType"));
            if (nbt.m_128441_("MimicState")) key.append("_m").append(nbt.m_128451_("MimicState"));
            if (nbt.m_128441_("White")) key.append(nbt.m_128471_("White") ? "_white" : "_orange");
            if (nbt.m_128441_("Albino")) key.append(nbt.m_128471_("Albino") ? "_albino" : "_normal");
            if (nbt.m_128441_("Desert")) key.append(nbt.m_128471_("Desert") ? "_desert" : "_swamp");
            if (nbt.m_128441_("Snowy")) key.append(nbt.m_128471_("Snowy") ? "_snowy" : "_normal");
            if (nbt.m_128441_("Silverback")) key.append(nbt.m_128471_("Silverback") ? "_silverback" : "_normal");
            if (nbt.m_128441_("Leader")) key.append(nbt.m_128471_("Leader") ? "_leader" : "_normal");
            if (nbt.m_128441_("Tusked")) key.append(nbt.m_128471_("Tusked") ? "_tusked" : "_notusked");
            if (nbt.m_128441_("Antlered")) key.append(nbt.m_128471_("Antlered") ? "_male" : "_female");
            if (nbt.m_128471_("IsBaby")) key.append("_baby");
        } else if (typeKey != null && BOOK_NS.equals(typeKey.m_135827_())) {
            // Book of Dragons: keyed by clamped DNA index so each color variant
            // is a distinct entry.
            key.append(typeKey.m_135815_());
            // Keyed on the clamped DNA index, with a missing key treated as 0. dnaVariantTag and
            // dnaOf use the same clamp, so listed and stored variants agree.
            key.append("_dna").append(DnaVariantPolicy.clamp(
                    nbt.m_128441_(DNA_TAG) ? nbt.m_128451_(DNA_TAG) : 0));
            if (nbt.m_128471_("IsBaby")) key.append("_baby");
        } else if (typeKey != null && BERK_NS.equals(typeKey.m_135827_())) {
            // Dragons of Berk: keyed by appearance variant index.
            key.append(typeKey.m_135815_());
            // A missing "variant" counts as 0, the same default berkVariantOf uses for live
            // entities.
            key.append("_v").append(nbt.m_128441_(DRAGON_VARIANT_TAG)
                    ? nbt.m_128451_(DRAGON_VARIANT_TAG) : 0);
            if (nbt.m_128471_("IsBaby")) key.append("_baby");
        } else {
            // Default — just the type, plus IsBaby if present
            key.append(type.m_147048_());
            // Every other type uses its m_147048_ name plus an optional "_baby", which is also
            // where branches that required a missing key end up.
            if (nbt.m_128471_("IsBaby")) key.append("_baby");
        }

        return key.toString();
    }

    /**
     * Builds the base name from m_20676_ and adds suffixes chosen by the same kind of branch chain
     * as the key. The branches read the same keys as the key generator.
     */
    private static String generateDisplayName(EntityType<?> type, CompoundTag nbt) {
        // MCA villagers are shown under their own name.
        if (McaSupport.isMcaVariantNbt(nbt)) {
            String mcaName = nbt.m_128461_("McaName");
            // An empty "McaName" falls through to the normal naming, not to a blank label.
            if (!mcaName.isEmpty()) return mcaName + " (MCA)";
        }
        ResourceLocation typeKey0 = EntityType.m_20613_(type);
        if (typeKey0 != null && CobblemonSupport.isCobblemonType(type)) {
            String cobbleName = CobblemonSupport.displayName(type, nbt);
            // An empty CobblemonSupport name also falls through to the generic naming.
            if (!cobbleName.isEmpty()) return cobbleName;
        }

        String baseName = type.m_20676_().getString();
        StringBuilder suffix = new StringBuilder();
        ResourceLocation typeKey = EntityType.m_20613_(type);

        // A captured horse carries "ColorName" and takes this branch. Presets carry only "Variant"
        // and take the next branch, which reaches the same colour through the 0xFF mask.
        if (type == EntityType.f_20457_ && nbt.m_128441_("ColorName")) {
            suffix.append(" (").append(nbt.m_128461_("ColorName")).append(")");
            if (nbt.m_128471_("IsBaby")) suffix.append(" [Baby]");
        } else if (type == EntityType.f_20457_ && nbt.m_128441_("Variant")) {
            // The low 8 bits index the colours: 513 gives 1, "Creamy". Values 7 to 255 show no
            // colour.
            int variant = nbt.m_128451_("Variant") & 0xFF;
            String[] colors = {"White", "Creamy", "Chestnut", "Brown", "Black", "Gray", "Dark Brown"};
            if (variant >= 0 && variant < colors.length) {
                suffix.append(" (").append(colors[variant]).append(")");
            }
            if (nbt.m_128471_("IsBaby")) suffix.append(" [Baby]");
        } else if (type == EntityType.f_20520_ && nbt.m_128441_("Color")) {
            if (nbt.m_128471_("Rainbow")) {
                suffix.append(" (Rainbow)");
            } else {
                suffix.append(" (").append(DyeColor.m_41053_(nbt.m_128445_("Color")).m_41065_()).append(")");
            }
            if (nbt.m_128471_("IsBaby")) suffix.append(" [Baby]");
        } else if (type == EntityType.f_20508_ && nbt.m_128441_("Variant")) {
            // Indexed by the stored m_262504_ value. Values outside 0 to 4 show no colour.
            String[] colors = {"Red Blue", "Blue", "Green", "Yellow Blue", "Gray"};
            int v = nbt.m_128451_("Variant");
            if (v >= 0 && v < colors.length) suffix.append(" (").append(colors[v]).append(")");
            if (nbt.m_128471_("IsBaby")) suffix.append(" [Baby]");
        } else if (type == EntityType.f_20499_) {
            if (nbt.m_128441_("CollarColor")) suffix.append(" (Collar: ").append(nbt.m_128461_("CollarColor")).append(")");
            if (nbt.m_128471_("IsBaby")) suffix.append(" [Baby]");
        } else if (type == EntityType.f_20553_) {
            // Prefer the captured registry id; a path matching one of the 11
            // vanilla names uses that name, any other path is shown as is.
            // Without a registry id the legacy "Variant" index is used.
            String[] catTypes = {"Tabby", "Tuxedo", "Red", "Siamese", "British Shorthair",
                    "Calico", "Persian", "Ragdoll", "White", "Black", "Jellie"};
            String variantStr = nbt.m_128461_("variant");
            int cv = -1;
            if (!variantStr.isEmpty()) {
                String path = variantStr.contains(":")
                        ? variantStr.substring(variantStr.indexOf(':') + 1) : variantStr;
                for (int i = 0; i < catTypes.length; i++) {
                    // The path is compared case-insensitively after replacing underscores with
                    // spaces, so "british_shorthair" matches "British Shorthair" at index 4.
                    if (catTypes[i].equalsIgnoreCase(path.replace('_', ' '))) { cv = i; break; }
                }
                // An unmatched path is shown with spaces, e.g. " (some path)", and cv stays -1, so
                // no second suffix is added.
                if (cv < 0) suffix.append(" (").append(path.replace('_', ' ')).append(")");
            } else if (nbt.m_128441_("Variant")) cv = nbt.m_128451_("Variant");
            // A legacy index beyond the names is shown as a bare number, e.g. " (12)".
            if (cv >= 0) suffix.append(cv < catTypes.length ? " (" + catTypes[cv] + ")" : " (" + cv + ")");
            if (nbt.m_128471_("IsBaby")) suffix.append(" [Baby]");
        } else if (type == EntityType.f_20517_ && nbt.m_128441_("RabbitType")) {
            String[] types = {"Brown", "White", "Black", "White Splotched", "Gold", "Salt"};
            int rt = nbt.m_128451_("RabbitType");
            // 99 is checked before the range test, so the special rabbit type gets its own label
            // instead of nothing.
            if (rt == 99) suffix.append(" (Killer Bunny)");
            else if (rt >= 0 && rt < types.length) suffix.append(" (").append(types[rt]).append(")");
            if (nbt.m_128471_("IsBaby")) suffix.append(" [Baby]");
        } else if (type == EntityType.f_20466_ || type == EntityType.f_20488_) {
            if (nbt.m_128441_("Variant")) {
                String[] colors = {"Creamy", "White", "Brown", "Gray"};
                int v = nbt.m_128451_("Variant");
                if (v >= 0 && v < colors.length) suffix.append(" (").append(colors[v]).append(")");
            }
            if (nbt.m_128471_("IsBaby")) suffix.append(" [Baby]");
        } else if (type == EntityType.f_20452_) {
            // Any stored type other than "red" is shown as "Snow".
            if (nbt.m_128441_("Type")) suffix.append(" (").append(nbt.m_128461_("Type").equals("red") ? "Red" : "Snow").append(")");
            if (nbt.m_128471_("IsBaby")) suffix.append(" [Baby]");
        } else if (type == EntityType.f_20504_ && nbt.m_128441_("Type")) {
            suffix.append(" (").append(nbt.m_128461_("Type").equals("red") ? "Red" : "Brown").append(")");
            if (nbt.m_128471_("IsBaby")) suffix.append(" [Baby]");
        } else if (type == EntityType.f_20516_ && nbt.m_128441_("PuffState")) {
            String[] states = {"Small", "Medium", "Large"};
            int s = nbt.m_128451_("PuffState");
            if (s >= 0 && s < states.length) suffix.append(" (").append(states[s]).append(")");
        } else if (type == EntityType.f_20489_ && nbt.m_128441_("Variant")) {
            // The pattern is the one whose packed id is the low 16 bits of the packed variant.
            int packed = nbt.m_128451_("Variant");
            int pattern = -1;
            for (TropicalFish.Pattern pat : TropicalFish.Pattern.values()) {
                // The loop does not stop at a match, so if two patterns share a packed id the
                // later ordinal wins. Only the low 16 bits of the stored value are compared.
                if (patternPackedId(pat) == (packed & 0xFFFF)) pattern = pat.ordinal();
            }
            String[] patterns = {"Kob", "Sunstreak", "Snooper", "Dasher", "Brinely",
                    "Spotty", "Flopper", "Stripey", "Glitter", "Blockfish", "Betty", "Clayfish"};
            if (pattern >= 0 && pattern < patterns.length) {
                suffix.append(" (").append(patterns[pattern]).append(")");
            }
        } else if (type == EntityType.f_147039_ && nbt.m_128441_("Variant")) {
            String[] colors = {"Lucy", "Wild", "Gold", "Cyan", "Blue"};
            int v = nbt.m_128451_("Variant");
            if (v >= 0 && v < colors.length) suffix.append(" (").append(colors[v]).append(")");
            if (nbt.m_128471_("IsBaby")) suffix.append(" [Baby]");
        } else if (type == EntityType.f_217012_ && nbt.m_128441_("Variant")) {
            String[] colors = {"Temperate", "Warm", "Cold"};
            int v = nbt.m_128451_("Variant");
            if (v >= 0 && v < colors.length) suffix.append(" (").append(colors[v]).append(")");
        } else if (type == EntityType.f_20492_ && nbt.m_128441_("Profession")) {
            suffix.append(" (").append(nbt.m_128461_("Profession")).append(" Lv.").append(nbt.m_128451_("Level")).append(")");
        } else if (type == EntityType.f_20530_ && nbt.m_128441_("Profession")) {
            suffix.append(" (").append(nbt.m_128461_("Profession")).append(")");
        } else if (type == EntityType.f_20501_ || type == EntityType.f_20458_ || type == EntityType.f_20562_) {
            if (type == EntityType.f_20501_ && nbt.m_128471_("Giant")) suffix.append(" (Giant)");
            else if (nbt.m_128471_("IsBaby")) suffix.append(" [Baby]");
        } else if (type == EntityType.f_20558_ && nbt.m_128471_("powered")) {
            suffix.append(" [Charged]");
        } else if ((type == EntityType.f_20526_ || type == EntityType.f_20468_) && nbt.m_128441_("Size")) {
            int size = nbt.m_128451_("Size");
            // Sizes above zero are shown plus one, so a stored 3 reads "Size: 4". Size 0 gets no
            // suffix.
            if (size > 0) suffix.append(" (Size: ").append(size + 1).append(")");
        } else if (type == EntityType.f_20509_ && nbt.m_128441_("Size")) {
            suffix.append(" (Size: ").append(nbt.m_128451_("Size")).append(")");
        } else if (type == EntityType.f_20521_ && nbt.m_128441_("Color")) {
            suffix.append(" (").append(DyeColor.m_41053_(nbt.m_128451_("Color")).m_41065_()).append(")");
        } else if (type == EntityType.f_20507_ && nbt.m_128441_("MainGene")) {
            String main = nbt.m_128461_("MainGene");
            String hidden = nbt.m_128461_("HiddenGene");
            if ("brown".equals(main) || "brown".equals(hidden)) {
                suffix.append(" (Brown)");
            } else if (!main.isEmpty()) {
                // Capitalises only the first character of the main gene, so "weak" shows as
                // "Weak".
                suffix.append(" (").append(Character.toUpperCase(main.charAt(0))).append(main.substring(1)).append(")");
            }
            if (nbt.m_128471_("IsBaby")) suffix.append(" [Baby]");
        } else if (type == EntityType.f_147035_) {
            if (nbt.m_128471_("IsScreamingGoat")) suffix.append(" (Screaming)");
            boolean goatLeft = nbt.m_128471_("HasLeftHorn");
            boolean goatRight = nbt.m_128471_("HasRightHorn");
            // The same horn rules as the key, so "(Hornless)" and "(One-Horned)" appear exactly
            // when the key has "_hornless" or "_onehorn".
            if (!goatLeft && !goatRight) suffix.append(" (Hornless)");
            else if (goatLeft != goatRight) suffix.append(" (One-Horned)");
            if (nbt.m_128471_("IsBaby")) suffix.append(" [Baby]");
        } else if (type == EntityType.f_20511_ || type == EntityType.f_20512_
                || type == EntityType.f_20531_ || type == EntityType.f_20560_
                || type == EntityType.f_20503_ || type == EntityType.f_20525_
                || type == EntityType.f_20502_ || type == EntityType.f_20514_
                || type == EntityType.f_20490_ || type == EntityType.f_20550_
                || type == EntityType.f_20505_ || type == EntityType.f_20456_
                || type == EntityType.f_20500_) {
            if (nbt.m_128471_("IsBaby")) suffix.append(" [Baby]");
        } else if (type == EntityType.f_20559_ || type == EntityType.f_20480_
                || type == EntityType.f_147034_
                || type == EntityType.f_20518_ || type == EntityType.f_20568_
                || type == EntityType.f_20493_ || type == EntityType.f_20459_
                || type == EntityType.f_20513_ || type == EntityType.f_20494_) {
            // Plain entity — no decorations
        } else if (typeKey != null && "iceandfire".equals(typeKey.m_135827_())
                && (typeKey.m_135815_().equals("fire_dragon")
                    || typeKey.m_135815_().equals("ice_dragon")
                    || typeKey.m_135815_().equals("lightning_dragon"))) {
            int days = nbt.m_128451_("AgeTicks") / 24000;
            String stage;
            // Stages by whole days: under 3, under 10, under 40, under 75, and 75 or more. 25 days
            // gives " (Ergen - 25 gün)".
            if (days < 3) stage = "Yavru";            // hatchling
            else if (days < 10) stage = "Genç";       // juvenile
            else if (days < 40) stage = "Ergen";      // teen
            else if (days < 75) stage = "Genç Yetişkin";
            else stage = "Yetişkin";                   // adult
            suffix.append(" (").append(stage).append(" - ").append(days).append(" gün)");
        } else if (typeKey != null && "alexsmobs".equals(typeKey.m_135827_())) {
            String path = typeKey.m_135815_();
            if (nbt.m_128441_("Variant")) {
                int v = nbt.m_128451_("Variant");
                // Per-path name tables. orca is shown one-based as "Pattern n". Paths without a
                // table show the raw "Variant n".
                switch (path) {
                    case "lobster" -> {
                        String[] n = {"White", "Red", "Blue", "Yellow", "Red and Blue", "Black"};
                        if (v >= 0 && v < n.length) suffix.append(" (").append(n[v]).append(")");
                    }
                    case "comb_jelly" -> {
                        String[] n = {"Blue", "Green", "Red"};
                        if (v >= 0 && v < n.length) suffix.append(" (").append(n[v]).append(")");
                    }
                    case "hummingbird" -> {
                        String[] n = {"Shining Green", "Great Jacobin", "White Bellied"};
                        if (v >= 0 && v < n.length) suffix.append(" (").append(n[v]).append(")");
                    }
                    case "mantis_shrimp" -> {
                        String[] n = {"Rainbow", "Blue", "Green", "Red"};
                        if (v >= 0 && v < n.length) suffix.append(" (").append(n[v]).append(")");
                    }
                    case "enderiophage" -> {
                        String[] n = {"Normal", "Overworld", "Nether"};
                        if (v >= 0 && v < n.length) suffix.append(" (").append(n[v]).append(")");
                    }
                    case "orca" -> suffix.append(" (Pattern ").append(v + 1).append(")");
                    default -> suffix.append(" (Variant ").append(v).append(")");
                }
            }
            if (nbt.m_128441_("TurtleType")) {
                String[] n = {"Green", "Black", "Brown", "Koopa", "Painted", "Red-Eared"};
                int t = nbt.m_128451_("TurtleType");
                if (t >= 0 && t < n.length) suffix.append(" (").append(n[t]).append(")");
            }
            // Any positive "MimicState" reads as mimicking, and 0 or a negative value reads as
            // default.
            if (nbt.m_128441_("MimicState")) suffix.append(nbt.m_128451_("MimicState") > 0 ? " (Mimicking)" : " (Default)");
            if (nbt.m_128441_("White")) suffix.append(nbt.m_128471_("White") ? " (White)" : " (Orange)");
            if (nbt.m_128441_("Albino")) suffix.append(nbt.m_128471_("Albino") ? " (Albino)" : " (Normal)");
            if (nbt.m_128441_("Desert")) suffix.append(nbt.m_128471_("Desert") ? " (Desert)" : " (Swamp)");
            if (nbt.m_128441_("Snowy")) suffix.append(nbt.m_128471_("Snowy") ? " (Snowy)" : " (Normal)");
            if (nbt.m_128441_("Silverback")) suffix.append(nbt.m_128471_("Silverback") ? " (Silverback)" : " (Black)");
            if (nbt.m_128441_("Leader")) suffix.append(nbt.m_128471_("Leader") ? " (Leader)" : " (Normal)");
            // "Tusked" true is shown as "(Male)" and false as "(Female)". "Antlered" below uses
            // the same two labels.
            if (nbt.m_128441_("Tusked")) suffix.append(nbt.m_128471_("Tusked") ? " (Male)" : " (Female)");
            if (nbt.m_128441_("Antlered")) suffix.append(nbt.m_128471_("Antlered") ? " (Male)" : " (Female)");
            if (nbt.m_128471_("IsBaby")) suffix.append(" [Baby]");
        } else if (typeKey != null && BOOK_NS.equals(typeKey.m_135827_())
                && nbt.m_128441_(DNA_TAG)) {
            // Shown one-based from the clamped index, so DNA 0 reads " (Renk 1)". A bookofdragons
            // tag without the DNA key skips this branch and gets only the baby suffix.
            suffix.append(" (Renk ").append(dnaOf(nbt) + 1).append(")");
        } else if (typeKey != null && BERK_NS.equals(typeKey.m_135827_())) {
            // Name the berk variant via berkVariantLabel.
            int v = nbt.m_128441_(DRAGON_VARIANT_TAG) ? nbt.m_128451_(DRAGON_VARIANT_TAG) : 0;
            // The label comes from berkVariantLabel, which can try reflection each time a berk
            // variant is constructed.
            suffix.append(" (").append(berkVariantLabel(typeKey.m_135815_(), v)).append(")");
            if (nbt.m_128471_("IsBaby")) suffix.append(" [Baby]");
        } else {
            // Unknown types and tags that missed their branch's required key get only the baby
            // suffix.
            if (nbt.m_128471_("IsBaby")) suffix.append(" [Baby]");
        }

        return baseName + suffix.toString();
    }

    public EntityType<?> getType() { return type; }
    /**
     * Each call hands out the stored tag passed through m_6426_, never the field itself.
     */
    public CompoundTag getNbtData() { return nbtData.m_6426_(); }
    public String getVariantKey() { return variantKey; }
    public String getDisplayName() { return displayName; }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MorphVariant that)) return false;
        // Types are compared by reference and keys by string value. The display name and the
        // stored tag play no part.
        return type == that.type && variantKey.equals(that.variantKey);
    }

    @Override
    public int hashCode() { return hashCode; }

    @Override
    public String toString() {
        // Uses the type's m_147048_ name and the variant key, e.g. "<type>:horse_513_baby" for a
        // baby horse preset.
        return type.m_147048_() + ":" + variantKey;
    }
}
