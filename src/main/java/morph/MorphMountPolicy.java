package morph;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Binicilik kuralları.
 *
 * BİNİLEBİLİRLİK ÜÇ KAYNAKTAN TOPLANIR:
 *  1. ek liste (her zaman kazanır),
 *  2. {@link #VANILLA_RIDEABLE},
 *  3. bilinen ejderha namespace'lerinde yalnızca düşman olmayanlar.
 *
 * KORUMALI İTEMLER: {@link #PROTECTED_ITEMS}.
 */
public final class MorphMountPolicy {
    private MorphMountPolicy() {}

    /** Vanilla binek yaratıkları. */
    public static final List<String> VANILLA_RIDEABLE = List.of(
        "minecraft:horse",
        "minecraft:donkey",
        "minecraft:mule",
        "minecraft:skeleton_horse",
        "minecraft:zombie_horse",
        "minecraft:camel",
        "minecraft:pig",
        "minecraft:strider",
        "minecraft:ravager",
        "minecraft:llama",
        "minecraft:trader_llama"
    );

    /** Bilinen ejderha namespace'leri. */
    public static final List<String> DRAGON_NAMESPACES = List.of(
        "dragonsofberk", "isleofberk", "bookofdragons",
        "iceandfire", "dred_dragons", "dragonmounts", "dragons");

    /** Korumalı item id'leri. */
    public static final List<String> PROTECTED_ITEMS = List.of(
        "minecraft:name_tag",
        "minecraft:lead",
        "minecraft:saddle",
        "minecraft:bucket",
        "minecraft:water_bucket",
        "minecraft:lava_bucket",
        "minecraft:powder_snow_bucket",
        "minecraft:milk_bucket",
        "minecraft:axolotl_bucket",
        "minecraft:cod_bucket",
        "minecraft:pufferfish_bucket",
        "minecraft:salmon_bucket",
        "minecraft:tadpole_bucket",
        "minecraft:tropical_fish_bucket"
    );

    /** Item id'si korumalı listede mi. */
    public static boolean protectedItem(String itemId) {
        if (itemId == null) return false;
        // The id is trimmed and lowercased, so list entries must be lowercase full ids.
        return PROTECTED_ITEMS.contains(itemId.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Varlığa binilebilir mi. Ek liste her zaman kazanır;
     * değilse vanilla listesine veya ejderha kuralına bakılır.
     */
    public static boolean isMountable(String entityId, boolean living,
                                      boolean hostile,
                                      Collection<String> dpWhitelist) {
        // Non-living entities are refused even when they appear in the whitelist.
        if (entityId == null || !living) return false;
        String id = entityId.trim().toLowerCase(Locale.ROOT);
        if (id.isEmpty()) return false;
        // 1) ek liste
        if (dpWhitelist != null && dpWhitelist.contains(id)) return true;
        // 2) vanilla
        if (VANILLA_RIDEABLE.contains(id)) return true;
        // 3) ejderha kuralı: düşman olmayanlar binilebilir; namespace yoksa minecraft sayılır
        int c = id.indexOf(':');
        // A bare id such as "horse" is treated as minecraft. It is neither in the prefixed vanilla
        // list nor a dragon namespace, so it is refused.
        String ns = c < 0 ? "minecraft" : id.substring(0, c);
        // In dragon namespaces only non-hostile entities qualify.
        if (DRAGON_NAMESPACES.contains(ns)) return !hostile;
        return false;
    }
}
