package morph;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;

/**
 * Morph edilen mob türüne göre oyuncu boyut çarpanlarını hesaplar.
 */
public class SizeScalingSystem {

    // Normal oyuncu sabit boyutları
    private static final float PLAYER_HEIGHT = 1.8f;
    private static final float PLAYER_WIDTH = 0.6f;

    // Boyut çarpanları: entity type -> scale multiplier
    private static final Map<EntityType<?>, Float> SCALE_MULTIPLIERS = new ConcurrentHashMap<>();

    static {
        // Çok büyük mobs (2x+ oyuncu)
        SCALE_MULTIPLIERS.put(EntityType.f_20549_, 3.0f);
        SCALE_MULTIPLIERS.put(EntityType.f_20550_, 2.5f);
        SCALE_MULTIPLIERS.put(EntityType.f_20523_, 2.5f);
        SCALE_MULTIPLIERS.put(EntityType.f_20567_, 2.5f);

        // Büyük mobs (1.5-2x oyuncu)
        SCALE_MULTIPLIERS.put(EntityType.f_20508_, 1.8f);
        SCALE_MULTIPLIERS.put(EntityType.f_20517_, 1.5f);
        SCALE_MULTIPLIERS.put(EntityType.f_20555_, 1.6f);
        SCALE_MULTIPLIERS.put(EntityType.f_20505_, 1.5f);
        SCALE_MULTIPLIERS.put(EntityType.f_20553_, 1.5f);

        SCALE_MULTIPLIERS.put(EntityType.f_20480_, 1.2f);
        SCALE_MULTIPLIERS.put(EntityType.f_147034_, 1.2f);
        SCALE_MULTIPLIERS.put(EntityType.f_20559_, 1.2f);
        SCALE_MULTIPLIERS.put(EntityType.f_20516_, 2.0f);
        SCALE_MULTIPLIERS.put(EntityType.f_20489_, 1.8f);
        SCALE_MULTIPLIERS.put(EntityType.f_147039_, 1.8f);
        SCALE_MULTIPLIERS.put(EntityType.f_217012_, 1.4f);
        SCALE_MULTIPLIERS.put(EntityType.f_217014_, 2.0f);
        SCALE_MULTIPLIERS.put(EntityType.f_217013_, 3.0f);

        // Orta büyük mobs
        SCALE_MULTIPLIERS.put(EntityType.f_20490_, 1.1f);
        SCALE_MULTIPLIERS.put(EntityType.f_20452_, 1.1f);
        SCALE_MULTIPLIERS.put(EntityType.f_20499_, 1.05f);
        SCALE_MULTIPLIERS.put(EntityType.f_20520_, 1.05f);
        SCALE_MULTIPLIERS.put(EntityType.f_20510_, 1.05f);

        // Normal boyutlu mobs (yaklaşık 1x)
        SCALE_MULTIPLIERS.put(EntityType.f_20557_, 1.0f);
        SCALE_MULTIPLIERS.put(EntityType.f_20504_, 1.0f);
        SCALE_MULTIPLIERS.put(EntityType.f_20560_, 0.95f);
        SCALE_MULTIPLIERS.put(EntityType.f_20457_, 0.95f);
        SCALE_MULTIPLIERS.put(EntityType.f_20503_, 0.95f);
        SCALE_MULTIPLIERS.put(EntityType.f_20466_, 0.95f);
        SCALE_MULTIPLIERS.put(EntityType.f_20488_, 0.95f);
        SCALE_MULTIPLIERS.put(EntityType.f_20507_, 1.0f);

        SCALE_MULTIPLIERS.put(EntityType.f_20514_, 0.9f);
        SCALE_MULTIPLIERS.put(EntityType.f_147035_, 1.0f);
        SCALE_MULTIPLIERS.put(EntityType.f_20456_, 0.9f);
        SCALE_MULTIPLIERS.put(EntityType.f_20500_, 0.9f);
        SCALE_MULTIPLIERS.put(EntityType.f_20492_, 0.95f);
        SCALE_MULTIPLIERS.put(EntityType.f_20494_, 0.95f);

        SCALE_MULTIPLIERS.put(EntityType.f_20529_, 1.0f);
        SCALE_MULTIPLIERS.put(EntityType.f_20501_, 0.98f);
        SCALE_MULTIPLIERS.put(EntityType.f_20524_, 0.98f);
        SCALE_MULTIPLIERS.put(EntityType.f_20497_, 0.98f);
        SCALE_MULTIPLIERS.put(EntityType.f_20481_, 0.98f);
        SCALE_MULTIPLIERS.put(EntityType.f_20530_, 0.98f);
        SCALE_MULTIPLIERS.put(EntityType.f_20458_, 0.98f);
        SCALE_MULTIPLIERS.put(EntityType.f_20562_, 0.98f);
        SCALE_MULTIPLIERS.put(EntityType.f_20511_, 0.98f);
        SCALE_MULTIPLIERS.put(EntityType.f_20512_, 0.98f);
        SCALE_MULTIPLIERS.put(EntityType.f_20531_, 0.98f);
        SCALE_MULTIPLIERS.put(EntityType.f_20568_, 0.98f);
        SCALE_MULTIPLIERS.put(EntityType.f_20513_, 0.98f);
        SCALE_MULTIPLIERS.put(EntityType.f_20493_, 0.98f);
        SCALE_MULTIPLIERS.put(EntityType.f_20459_, 0.98f);
        SCALE_MULTIPLIERS.put(EntityType.f_20495_, 0.98f);
        SCALE_MULTIPLIERS.put(EntityType.f_20558_, 0.85f);
        SCALE_MULTIPLIERS.put(EntityType.f_20479_, 0.85f);
        SCALE_MULTIPLIERS.put(EntityType.f_20554_, 0.85f);

        // Küçük mobs (0.7-0.8x)
        SCALE_MULTIPLIERS.put(EntityType.f_20526_, 0.7f);
        SCALE_MULTIPLIERS.put(EntityType.f_20468_, 0.7f);
        SCALE_MULTIPLIERS.put(EntityType.f_20509_, 0.75f);
        SCALE_MULTIPLIERS.put(EntityType.f_20521_, 0.8f);

        // Çok küçük mobs (0.2-0.7x)
        SCALE_MULTIPLIERS.put(EntityType.f_20566_, 0.6f);
        SCALE_MULTIPLIERS.put(EntityType.f_20551_, 0.7f);
        SCALE_MULTIPLIERS.put(EntityType.f_20453_, 0.4f);
        SCALE_MULTIPLIERS.put(EntityType.f_20455_, 0.7f);
        SCALE_MULTIPLIERS.put(EntityType.f_20563_, 0.5f);
        SCALE_MULTIPLIERS.put(EntityType.f_20496_, 0.45f);
        SCALE_MULTIPLIERS.put(EntityType.f_20460_, 0.6f);
        SCALE_MULTIPLIERS.put(EntityType.f_20528_, 0.7f);
        // 0.2 is the smallest factor; with the 1.8 player height it gives 0.36, still above the
        // 0.1 floor.
        SCALE_MULTIPLIERS.put(EntityType.f_20565_, 0.2f);
        SCALE_MULTIPLIERS.put(EntityType.f_20454_, 0.25f);
        SCALE_MULTIPLIERS.put(EntityType.f_217015_, 0.5f);
        SCALE_MULTIPLIERS.put(EntityType.f_20518_, 0.6f);
    }

    /**
     * Morph edilecek mob için scale multiplier'ı al
     */
    public static float getScaleMultiplier(EntityType<?> type) {
        if (type == null) return 1.0f;
        // Null and unlisted types give 1.0, which leaves the base size unchanged.
        return SCALE_MULTIPLIERS.getOrDefault(type, 1.0f);
    }

    /**
     * Oyuncunun bounding box genişliğini morph'a göre hesapla
     */
    public static float getScaledWidth(EntityType<?> morphType, float baseWidth) {
        float multiplier = getScaleMultiplier(morphType);
        float scaled = baseWidth * multiplier;
        // Example: 0.6 × 0.2 = 0.12 is kept, but 0.3 × 0.2 = 0.06 is raised to 0.1.
        return Math.max(0.1f, scaled); // Minimum 0.1 block
    }

    /**
     * Oyuncunun bounding box yüksekliğini morph'a göre hesapla
     */
    public static float getScaledHeight(EntityType<?> morphType, float baseHeight) {
        float multiplier = getScaleMultiplier(morphType);
        float scaled = baseHeight * multiplier;
        // Example: 1.8 × 3.0 = 5.4 and 1.8 × 0.2 = 0.36. The floor only matters for small bases.
        return Math.max(0.1f, scaled); // Minimum 0.1 block
    }

    /**
     * Oyuncunun göz yüksekliğini morph'a göre hesapla
     */
    public static float getScaledEyeHeight(EntityType<?> morphType, float baseEyeHeight) {
        float multiplier = getScaleMultiplier(morphType);
        float scaled = baseEyeHeight * multiplier;
        // The floor is applied to each dimension on its own, so a clamped value no longer keeps
        // its ratio to the unclamped ones.
        return Math.max(0.1f, scaled); // Minimum 0.1 block
    }
}
