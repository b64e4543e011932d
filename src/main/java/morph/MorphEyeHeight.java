package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import morph.mixin.EntityEyeHeightAccessor;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/**
 * Oyuncu başına morph'un ayakta göz yüksekliği. Poza göre göz yüksekliği bundan türetilir:
 * yalnız çömelme gözü (vanilya oyuncu oranıyla, 1.27 / 1.62) indirir.
 */
public final class MorphEyeHeight {

    /** Vanilya oyuncusunun çömelme ve ayakta göz yükseklikleri oranı. */
    private static final float CROUCH_RATIO = 1.27F / 1.62F;

    private static final Map<UUID, Float> STANDING = new ConcurrentHashMap<>();

    private MorphEyeHeight() {}

    public static void remember(Player player, float eyeHeight) {
        if (player == null) return;
        if (eyeHeight > 0.0F) STANDING.put(player.m_20148_(), eyeHeight);
        else STANDING.remove(player.m_20148_());
    }

    public static void rememberIfAbsent(Player player, float eyeHeight) {
        if (player != null && eyeHeight > 0.0F) STANDING.putIfAbsent(player.m_20148_(), eyeHeight);
    }

    public static void forget(Player player) {
        if (player != null) STANDING.remove(player.m_20148_());
    }

    /** Saklanan ayakta göz yüksekliği; bilinmiyorsa 0. */
    public static float standingEyeFor(Entity entity) {
        if (!(entity instanceof Player)) return 0.0F;
        Float eye = STANDING.get(entity.m_20148_());
        return eye != null ? eye : 0.0F;
    }

    public static float poseEyeHeight(Pose pose, float standingEye) {
        return pose == Pose.CROUCHING ? standingEye * CROUCH_RATIO : standingEye;
    }

    /**
     * Saklanan göz yüksekliğini varlığın eyeHeight alanına yeniden yazar: erişimci mixin'i
     * uygulanmışsa doğrudan, değilse boyutları tazeleyerek (Size olayı aynı değeri koyar).
     */
    public static void applyField(Player player) {
        float standing = standingEyeFor(player);
        if (standing <= 0.0F) return;
        float want = poseEyeHeight(player.m_20089_(), standing);
        if (Math.abs(player.m_20192_() - want) < 1.0E-4F) return;
        if ((Object) player instanceof EntityEyeHeightAccessor accessor) {
            accessor.morphosof$setEyeHeight(want);
        } else {
            player.m_6210_();
        }
    }
}
