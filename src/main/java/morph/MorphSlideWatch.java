package morph;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class MorphSlideWatch {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int PERIOD = 20;
    
    private static final double POS_EPS = 0.05;
    
    private static final double STEP_EPS = 0.02;
    
    private static final float YAW_EPS = 25f;

    private record State(int tick, double x, double z, String type, long lastLog) {}

    private static final Map<UUID, State> STATE = new ConcurrentHashMap<>();

    private MorphSlideWatch() {}

    public static void tick(Player player, LivingEntity fake) {
        try {
            if (player == null || fake == null) return;
            int now = player.f_19797_;
            UUID id = player.m_20148_();
            State st = STATE.get(id);
            // A second call in the same tick is ignored, so each tick is measured once.
            if (st != null && st.tick == now) return;

            String type;
            try { type = String.valueOf(EntityType.m_20613_(fake.m_6095_())); }
            catch (Throwable t) { type = "?"; }

            // The record is rebuilt when there is none, the type changed, or more than 5 ticks
            // passed since the last one; the step from such an old position would be meaningless.
            // The "watching" line is logged only for a new record or a new type, not after a mere
            // gap.
            if (st == null || !type.equals(st.type) || (now - st.tick) > 5) {
                STATE.put(id, new State(now, fake.m_20185_(), fake.m_20189_(), type,
                        st == null ? 0L : st.lastLog));
                if (st != null && type.equals(st.type)) return;
                LOGGER.info("[MorphSlide] izleme: {} (yalnizca anormallik varsa satir basar)", type);
                return;
            }

            double dx = fake.m_20185_() - player.m_20185_();
            double dz = fake.m_20189_() - player.m_20189_();
            // Horizontal distance only; for example dx 0.04 and dz 0.03 give exactly 0.05, which
            // does not exceed POS_EPS and is not flagged.
            double err = Math.sqrt(dx * dx + dz * dz);
            double step = Math.sqrt((fake.m_20185_() - st.x) * (fake.m_20185_() - st.x)
                    + (fake.m_20189_() - st.z) * (fake.m_20189_() - st.z));

            boolean standing = !MowzieWalkState.shouldWalk(player);
            if (!standing) {                               
                STATE.put(id, new State(now, fake.m_20185_(), fake.m_20189_(), type, st.lastLog));
                return;
            }

            // Throttle: with lastLog 100, ticks 101 to 119 only update the position and tick 120
            // runs the checks. On a first record lastLog is 0, so checks can start once the tick
            // counter reaches 20.
            if (now - st.lastLog() < PERIOD) {
                STATE.put(id, new State(now, fake.m_20185_(), fake.m_20189_(), type, st.lastLog));
                return;
            }

            List<String> bad = new ArrayList<>();
            if (err > POS_EPS) {
                bad.add(String.format(Locale.ROOT, "konum hatasi=%.3f blok", err));
            }
            if (step > STEP_EPS) {
                bad.add(String.format(Locale.ROOT, "kendiHareketi=%.3f/tick", step));
            }
            Vec3 dm = fake.m_20184_();
            double dmH = Math.sqrt(dm.f_82479_ * dm.f_82479_ + dm.f_82481_ * dm.f_82481_);
            if (dmH > 0.01) bad.add(String.format(Locale.ROOT, "delta=%.3f", dmH));
            float walkSpeed = fake.f_267362_.m_267731_();
            if (walkSpeed > 0.0001f) {
                bad.add(String.format(Locale.ROOT, "yurumeDongusu=%.3f", walkSpeed));
            }
            
            try {
                String ll = LLibraryAnimationBridge.currentClipName(fake);
                if (ll != null && !ll.isEmpty() && !"NO_ANIMATION".equals(ll)) {
                    bad.add("llib=" + ll + " tick=" +
                            LLibraryAnimationBridge.currentClipTick(fake));
                }
            } catch (Throwable ignored) {}
            String azure = null;
            try { azure = AzureLibAnimationBridge.describeShort(fake); }
            catch (Throwable ignored) {}
            // The AzureLib description takes precedence; the other bridge is asked only when it
            // returns null.
            if (azure != null) {
                bad.add(azure);
            } else {
                String gk;
                try { gk = ModdedMorphAnimationBridge.currentAnimation(fake); }
                catch (Throwable t) { gk = null; }
                if (gk != null && !gk.isEmpty()) bad.add("klib=" + gk);
            }
            float yawDiff = Mth.m_14177_(
                    fake.f_20883_ - MorphFacing.worldOffset(fake) - player.m_146908_());
            if (Math.abs(yawDiff) > YAW_EPS) {
                bad.add(String.format(Locale.ROOT, "govdeYaw farki=%.0f", yawDiff));
            }
            if (!bad.isEmpty()) {
                String detail = String.join(", ", bad);

                String line = String.format(Locale.ROOT,
                        "%s: %s | hata=%.3f step=%.3f yaw: fake=%.1f oyuncu=%.1f | yurume=%.3f delta=%.3f",
                        type, detail, err, step, fake.f_20883_, player.m_146908_(), walkSpeed, dmH);
                LOGGER.info("[MorphSlide] {}", line);
                // The shorter chat line goes only to the player, and only while MorphDebug is
                // enabled; the log line is always written when something was flagged.
                if (MorphDebug.enabled()) {
                    try { player.m_5661_(
                            Component.m_237113_("§e[MorphSlide] §7" + detail), false); }
                    catch (Throwable ignored) {}
                }
            }
            // Stamping lastLog with now even when nothing was flagged makes the next check wait
            // another PERIOD ticks.
            STATE.put(id, new State(now, fake.m_20185_(), fake.m_20189_(), type, now));
        } catch (Throwable ignored) {}
    }

    public static void forget(UUID id) {
        // A null id is ignored, since ConcurrentHashMap does not accept null keys.
        if (id != null) STATE.remove(id);
    }
}
