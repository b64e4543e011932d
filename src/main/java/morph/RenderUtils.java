package morph;

import net.minecraft.world.entity.player.Player;

/**
 * Morph render yardımcıları.
 *
 * getSmoothAttackAnim(player, partialTick)
 * 0.0 - 1.0 arası yumuşatılmış attack animasyon değeri döner.
 */
public final class RenderUtils {

    private RenderUtils() { }

    /**
     * Swing animasyonunun tamamlandığı kabul edilen tick sayısı.
     */
    private static final float BASE_SWING_DURATION = 6f;
    /**
     * Returns 0 while the flag is false or the elapsed count is not positive. Otherwise it blends
     * from the previous value toward elapsed/6, capped at 1. For example, elapsed 3 gives 0.5, and
     * with prev 0.25 at partialTick 0.5 the result is 0.375.
     */
    public static float getSmoothAttackAnim(Player player, float partialTick) {
        if (!player.f_20911_) return 0f;
        int elapsed = player.f_20913_;
        if (elapsed <= 0) return 0f;
        float prev = MorphAnimationTickHandler.getPrevAttackAnim(player.m_19879_());
        float current = Math.min(1f, elapsed / BASE_SWING_DURATION);
        return prev + (current - prev) * partialTick;
    }
}
