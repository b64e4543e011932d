package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Morph gövdesinin oyuncunun bakışını boyun sınırı içinde takip etmesi.
// Gövde hareket yönüne (veya bakışa) yavaşça döner; bakış ile gövde arasındaki
// fark sınırı aşarsa gövde daha hızlı yetişir. Durum oyuncu başına tick'te bir kez hesaplanır.
public final class MorphNeck {
    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");
    // Gövdenin normal ve sınır aşıldığındaki takip oranları.
    private static final float BODY_FOLLOW = 0.30f;
    private static final float BODY_FOLLOW_FAST = 0.60f;
    // Bu yatay hızın altında oyuncu duruyor sayılır.
    private static final double STILL_EPSILON = 0.02;

    // Oyuncu başına son hesaplanan tick ve açılar.
    private record State(int tick, float bodyYaw, float bodyYawO, float headYaw, float headYawO) {}
    /**
     * Entries stay until forget is called for that player.
     */
    private static final Map<UUID, State> STATE = new ConcurrentHashMap<>();

    private MorphNeck() {}

    /** Config'teki boyun özelliği açık mı (okunamazsa açık). */
    public static boolean enabled() {
        // The feature is on when the config cannot be read.
        try { return Config.MORPH_NECK.get(); } catch (Throwable ignored) { return true; }
    }

    /** Boyun açı sınırı (derece), en az 5; okunamazsa 75. */
    private static float limitDeg() {
        try { return Math.max(5F, Config.MORPH_NECK_LIMIT_DEG.get()); }
        catch (Throwable ignored) { return 75F; }
    }

    /**
     * Oyuncunun hesaplanmış gövde/kafa açılarını sahte varlığa uygular.
     */
    public static void apply(Player oyn, LivingEntity fake) {
        if (oyn == null || fake == null) return;

        int tick = oyn.f_19797_;
        UUID id = oyn.m_20148_();
        State st = STATE.get(id);
        // States are keyed by the player's tick counter. Repeated renders within a tick reuse the
        // same state, so the smoothing advances once per tick.
        if (st == null || st.tick != tick) {
            // Aynı tick içinde birden fazla render'da yalnızca bir kez ilerlet
            st = advance(oyn, st);
            STATE.put(id, st);
        }

        // The same offset is added to every yaw, so body and head keep their relative angle.
        float off = MorphFacing.worldOffset(fake);

        // Gövde
        fake.m_146922_(st.bodyYaw + off);
        fake.f_19859_      = st.bodyYawO + off;
        fake.f_20883_      = st.bodyYaw  + off;
        fake.f_20884_      = st.bodyYawO + off;

        // Kafa
        fake.f_20885_ = st.headYaw  + off;
        fake.f_20886_ = st.headYawO + off;
    }

    /** Bir sonraki tick'in gövde ve kafa açılarını hesaplar. */
    private static State advance(Player oyn, State prev) {
        try {
            // Işın aktifken gövde ve kafa doğrudan bakışı izler
            if (AcBeamClient.isActive(oyn.m_20148_())) {
                float look = oyn.f_20885_;
                // The previous head yaw is kept as the old value, so interpolation does not jump
                // when the beam starts.
                float look0 = prev != null ? prev.headYaw : look;
                return new State(oyn.f_19797_, look, look0, look, look0);
            }

            float limit = limitDeg();
            float look  = oyn.f_20885_;
            // The body continues from the stored state, not the player's own body yaw, so
            // smoothing carries across ticks.
            float body  = prev != null ? prev.bodyYaw : oyn.f_20883_;

            // Hareket ediliyorsa gövde, bakışa 90 dereceden yakınsa hareket yönünü izler
            Vec3 dm = oyn.m_20184_();
            double hz = Math.sqrt(dm.f_82479_ * dm.f_82479_ + dm.f_82481_ * dm.f_82481_);
            boolean moving = false;
            if (hz > STILL_EPSILON) {
                // Converts velocity to yaw. Moving along +z gives atan2(1, 0) = 90 degrees, minus
                // 90 gives 0.
                float desired = (float) (Mth.m_14136_(dm.f_82481_, dm.f_82479_) * (180.0 / Math.PI)) - 90F;
                float rel2vel = Mth.m_14177_(desired - body);
                // Moving backward or more than 90 degrees sideways is not treated as moving, so
                // the body follows the look instead.
                if (Math.abs(rel2vel) < 90F) {
                    body += rel2vel * BODY_FOLLOW;
                    moving = true;
                }
            }
            if (!moving) {
                body += Mth.m_14177_(look - body) * BODY_FOLLOW;
            }

            // Boyun sınırı aşılırsa gövde hızlı yetişir
            float rel = Mth.m_14177_(look - body);
            // With limit 75 and rel 100 the body turns 25 * 0.6 = 15 degrees, leaving 85 for later
            // ticks to close.
            if (rel > limit)        body += (rel - limit) * BODY_FOLLOW_FAST;
            else if (rel < -limit)  body += (rel + limit) * BODY_FOLLOW_FAST;
            body = Mth.m_14177_(body);

            // The head equals the look, kept within ±180 degrees of the body.
            float head  = body + Mth.m_14177_(look - body);
            // On the first tick the old values equal the new ones, so nothing is interpolated.
            float body0 = prev != null ? prev.bodyYaw : body;
            float head0 = prev != null ? prev.headYaw : head;
            return new State(oyn.f_19797_, body, body0, head, head0);
        } catch (Throwable t) {
            // Hata olursa oyuncunun açıları olduğu gibi kopyalanır
            LOGGER.warn("[MorphNeck] boyun hesab\u0131 ba\u015far\u0131s\u0131z \u2014 ham kopyaya d\u00fc\u015f\u00fcl\u00fcyor.", t);
            return new State(oyn.f_19797_, oyn.f_20883_, oyn.f_20884_, oyn.f_20885_, oyn.f_20886_);
        }
    }

    /** Oyuncunun saklanan durumunu siler. */
    public static void forget(UUID playerId) {
        // A null id is ignored.
        if (playerId != null) STATE.remove(playerId);
    }
}
