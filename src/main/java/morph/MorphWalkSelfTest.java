/*
 * Runs an opt-in check on each newly seen morph as a state machine driven from the client
 * end-of-tick handler, moving through WAIT, SETTLE, LAND and WATER and back to WAIT. While
 * holdForward is set, onMovementInput forces forward input to full, so the measuring code only has
 * to flip that flag. The position is marked after a 20-tick settle and compared horizontally after
 * 60 forced ticks on land. Then water is placed through the integrated server, the mark is reset,
 * and after 60 more ticks the water is removed and a verdict is logged. All state is static and
 * shared between the two handlers.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

/**
 * Mowzie yürüme-dondurma düzeneği için özdenetim.
 *
 * Her yeni morph için:
 *   1) KARA   : W basılı 60 tick -> köklenmiş kılık yerinden neredeyse oynamamalı;
 *   2) SU     : ayakların altına su konup aynı giriş 60 tick -> kayda değer yüzmeli.
 * Su test sonunda kaldırılır.
 *
 * Yalnız "morphosof.walkSelfTest" sistem özelliği tanımlıysa çalışır.
 */
public final class MorphWalkSelfTest {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Read once when the class loads; the property only has to exist, and any value turns the test
     * on.
     */
    private static final boolean ENABLED =
        System.getProperty("morphosof.walkSelfTest") != null;

    private static final int SETTLE_TICKS = 20;
    private static final int WALK_TICKS = 60;
    // Kara eşiği: bunun altındaki yer değiştirme "durmuş" sayılır
    private static final double STILL_EPS = 0.05;
    // Su eşiği: bunun üstündeki yer değiştirme "yüzdü" sayılır
    private static final double SWIM_MIN = 0.2;

    private enum Phase { WAIT, SETTLE, LAND, WATER }

    private static Phase phase = Phase.WAIT;
    private static int ticks = 0;
    /**
     * Set by the tick state machine and read by onMovementInput, which is the only place the
     * forced input comes from.
     */
    private static boolean holdForward = false;
    // Aynı morph tekrar test edilmesin diye: son test edilen morph
    private static String testedMorph = null;
    private static String activeMorph = null;
    private static boolean rooted = false;
    private static Vec3 mark = Vec3.f_82478_;
    /**
     * -1 marks a phase that never produced a measurement; fmt prints it as olculemedi, and report
     * treats it as a failed land check.
     */
    private static double landDisp = -1.0;
    private static double waterDisp = -1.0;
    private static BlockPos waterPos = null;
    private static ServerLevel waterLevel = null;

    private MorphWalkSelfTest() {}

    public static boolean enabled() {
        return ENABLED;
    }

    /** Otonom güdüm: test süresince W girdisini zorla. */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!ENABLED || !holdForward) {
            return;
        }
        try {
            event.getInput().f_108567_ = 1.0f;
        } catch (Throwable ignored) {
            // girdi hatası oyunu etkilemez
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || event.phase != TickEvent.Phase.END) {
            return;
        }
        try {
            run();
        } catch (Throwable t) {
            LOGGER.warn("[MorphSelfTest] olcum hatasi: {}", t.toString());
        }
    }

    private static void run() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Losing the player or level resets everything, including testedMorph, so the same morph
        // is tested again after a rejoin.
        if (player == null || player.m_9236_() == null) {
            reset();
            return;
        }
        String morph = MorphRooted.currentMorphId(player);
        if (phase == Phase.WAIT) {
            // A new test starts only for a morph different from the last fully tested one, so
            // switching back and forth between two morphs retests each of them.
            if (morph != null && !morph.equals(testedMorph)) {
                activeMorph = morph;
                rooted = MorphRooted.isRootedPlayer(player);
                landDisp = -1.0;
                waterDisp = -1.0;
                ticks = 0;
                holdForward = false;
                phase = Phase.SETTLE;
                LOGGER.info("[MorphSelfTest] BASLIYOR: {} | koklenmis={} (kara ve su icin 60 tick W)",
                    morph, rooted);
            }
            return;
        }
        // ölçüm sırasında morph değişirse sonuç geçersizdir; konmuş su kaldırılır
        if (morph == null || !morph.equals(activeMorph)) {
            LOGGER.warn("[MorphSelfTest] IPTAL: morph {} -> {} (olcum yarim kaldi)", activeMorph, morph);
            removeWater();
            reset();
            return;
        }
        switch (phase) {
            case SETTLE -> {
                holdForward = false;
                if (++ticks >= SETTLE_TICKS) {
                    // The mark is taken only after the settle ticks, with no forced input, so
                    // leftover motion from the morph change is not counted.
                    mark = player.m_20182_();
                    ticks = 0;
                    holdForward = true;
                    phase = Phase.LAND;
                }
            }
            case LAND -> {
                holdForward = true;
                if (++ticks >= WALK_TICKS) {
                    landDisp = horizontal(player.m_20182_(), mark);
                    holdForward = false;
                    // placeWater also moves the mark to the current position, so the water figure
                    // counts only water-phase travel; with no integrated server, no water is
                    // placed and the mark stays at the land start.
                    placeWater(player);
                    ticks = 0;
                    phase = Phase.WATER;
                }
            }
            case WATER -> {
                holdForward = true;
                if (++ticks >= WALK_TICKS) {
                    waterDisp = horizontal(player.m_20182_(), mark);
                    holdForward = false;
                    removeWater();
                    report();
                    // Recorded only on completion; an aborted run goes through reset, which clears
                    // it.
                    testedMorph = activeMorph;
                    phase = Phase.WAIT;
                }
            }
            default -> {
            }
        }
    }

    private static double horizontal(Vec3 now,
                                     Vec3 from) {
        double dx = now.f_82479_ - from.f_82479_;
        double dz = now.f_82481_ - from.f_82481_;
        // Y is ignored, so sinking or bobbing does not count; e.g. dx 3 and dz 4 give 5.
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static void placeWater(LocalPlayer player) {
        try {
            IntegratedServer server =
                Minecraft.m_91087_().m_91092_();
            if (server == null) {
                return;
            }
            ServerPlayer sp =
                server.m_6846_().m_11259_(player.m_20148_());
            if (sp == null) {
                return;
            }
            ServerLevel level = sp.m_284548_();
            mark = player.m_20182_();
            // oyuncunun bulunduğu blok su yapılır
            waterPos = sp.m_20183_();
            waterLevel = level;
            BlockPos pos = waterPos;
            // The block change is queued onto the server thread instead of being made from the
            // client tick.
            server.execute(() -> level.m_46597_(pos, Blocks.f_49990_.m_49966_()));
            LOGGER.info("[MorphSelfTest] su testi: ayaklarin altina su konuldu {}", waterPos);
        } catch (Throwable t) {
            LOGGER.warn("[MorphSelfTest] su konulamadi: {}", t.toString());
        }
    }

    private static void removeWater() {
        try {
            if (waterPos == null) {
                return;
            }
            IntegratedServer server =
                Minecraft.m_91087_().m_91092_();
            if (server == null) {
                return;
            }
            // The fields are copied to locals because they are cleared right after queueing,
            // before the server runs the lambda.
            ServerLevel level = waterLevel;
            BlockPos pos = waterPos;
            server.execute(() -> level.m_46597_(pos,
                Blocks.f_50016_.m_49966_()));
            waterPos = null;
            waterLevel = null;
        } catch (Throwable ignored) {
            // su kaldırılamazsa test yine de sürer
        }
    }

    private static void report() {
        String verdict;
        if (rooted) {
            // A land value of -1 fails landOk. For example, land 0.02 with water 0.8 passes, land
            // 0.02 with water 0.1 gives KARA-OK/SU-SUPHELI, and land 0.3 gives KALDI whatever the
            // water result.
            boolean landOk = landDisp >= 0 && landDisp < STILL_EPS;
            boolean waterOk = waterDisp > SWIM_MIN;
            verdict = (landOk && waterOk) ? "GECTI"
                : (landOk ? "KARA-OK/SU-SUPHELI" : "KALDI");
        } else {
            // köklenmemiş morph: düzeneğin gerçekten hareket ürettiği kontrol edilir
            verdict = (landDisp > 0.5)
                ? "KONTROL-OK (duzenek hareket uretiyor)"
                : "KONTROL-SUPHELI (duzenek hareket uretmedi -> diger sonuclar guvenilmez)";
        }
        LOGGER.info("[MorphSelfTest] SONUC: {} | koklenmis={} | W {}t KARADA={} | W {}t SUDA={} | beklenti: karada<{}, suda>{} | {}",
            activeMorph, rooted, WALK_TICKS, fmt(landDisp), WALK_TICKS, fmt(waterDisp),
            fmt(STILL_EPS), fmt(SWIM_MIN), verdict);
    }

    private static String fmt(double v) {
        // Three decimals with a fixed locale, e.g. 0.04567 prints as 0.046 whatever the system's
        // decimal separator.
        return v < 0 ? "olculemedi" : String.format(Locale.ROOT, "%.3f", v);
    }

    /**
     * Clears testedMorph too, so any reset makes the current morph eligible again; the mark and
     * the last measurements are overwritten when the next test starts.
     */
    private static void reset() {
        phase = Phase.WAIT;
        ticks = 0;
        holdForward = false;
        activeMorph = null;
        testedMorph = null;
        waterPos = null;
    }
}
