package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Gözü kafaya taşıyan (EYE_ON_HEAD) ejderha morph'ları için ileri kaydırılmış göz noktası.
 * Kamera ve getEyePosition bu noktayı kullanır; nişan alma (pick) ise kaydırılmamış gövde
 * gözünden başlar.
 */
public final class MorphEyePoint {

    private static final Map<UUID, Double> FORWARD = new ConcurrentHashMap<>();

    private MorphEyePoint() {}

    public static void remember(Player player, double eyeForward) {
        if (player == null) return;
        if (eyeForward > 0.0) FORWARD.put(player.m_20148_(), eyeForward);
        else FORWARD.remove(player.m_20148_());
    }

    /** Kaydırılmış göz noktası; kaydırma yoksa null. */
    public static Vec3 shift(Entity entity, float partialTicks, Vec3 original) {
        double forward = forwardOf(entity);
        if (forward <= 0.0 || original == null) return null;
        double yaw = Math.toRadians(entity.f_19859_ + (entity.m_146908_() - entity.f_19859_) * partialTicks);
        return new Vec3(original.f_82479_ - Math.sin(yaw) * forward, original.f_82480_,
                original.f_82481_ + Math.cos(yaw) * forward);
    }

    /** Kaydırılmamış göz: araya yerleştirilmiş konum + göz yüksekliği. */
    public static Vec3 bodyEye(Entity entity, float partialTicks) {
        double x = entity.f_19854_ + (entity.m_20185_() - entity.f_19854_) * partialTicks;
        double y = entity.f_19855_ + (entity.m_20186_() - entity.f_19855_) * partialTicks + entity.m_20192_();
        double z = entity.f_19856_ + (entity.m_20189_() - entity.f_19856_) * partialTicks;
        return new Vec3(x, y, z);
    }

    /** Yalnız hâlâ morph'lu oyuncular için saklanan ileri mesafe. */
    static double forwardOf(Entity entity) {
        if (!(entity instanceof Player player)) return 0.0;
        Double forward = FORWARD.get(player.m_20148_());
        if (forward == null) return 0.0;
        boolean morphed = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .map(cap -> cap.getCurrentMorph() != null).orElse(false);
        return morphed ? forward : 0.0;
    }
}
