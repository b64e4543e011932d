package morph;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

/**
 * Mowzie's Mobs sahte canlılarının yürüme/duruş animasyonunu MowzieWalkState ile sürer.
 * Mowzie sınıfları yansımayla aranır; mod kurulu değilse her şey no-op'tur.
 */
public final class MowzieAnimationBridge {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String CLS_MOWZIE_ENTITY = "com.bobmowzie.mowziesmobs.server.entity.MowzieEntity";
    private static final String CLS_FROSTMAW = "com.bobmowzie.mowziesmobs.server.entity.frostmaw.EntityFrostmaw";
    private static final String SCULPTOR_ID = "mowziesmobs:sculptor";

    private static volatile boolean checked;
    private static volatile Class<?> mowzieEntityClass;
    private static volatile Class<?> frostmawClass;

    /** Tik başındaki sabitleme sayacı ve sabitlemenin beklenip beklenmediği (fake id başına). */
    private static final Map<Integer, Long> PIN_BEFORE = new ConcurrentHashMap<>();
    private static final Map<Integer, Boolean> PIN_EXPECTED = new ConcurrentHashMap<>();
    private static final Map<Integer, Boolean> WALK_LOGGED = new ConcurrentHashMap<>();
    private static volatile boolean pinWarned;

    private MowzieAnimationBridge() {}

    private static void resolve() {
        if (checked) return;
        synchronized (MowzieAnimationBridge.class) {
            if (checked) return;
            mowzieEntityClass = classOrNull(CLS_MOWZIE_ENTITY);
            frostmawClass = classOrNull(CLS_FROSTMAW);
            checked = true;
        }
    }

    private static Class<?> classOrNull(String name) {
        try {
            return Class.forName(name, false, MowzieAnimationBridge.class.getClassLoader());
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean isMowzieMorph(LivingEntity fake) {
        resolve();
        return fake != null && mowzieEntityClass != null && mowzieEntityClass.isInstance(fake);
    }

    public static boolean isFrostmaw(LivingEntity fake) {
        resolve();
        return fake != null && frostmawClass != null && frostmawClass.isInstance(fake);
    }

    public static boolean isSculptor(LivingEntity fake) {
        if (fake == null) return false;
        ResourceLocation id = EntityType.m_20613_(fake.m_6095_());
        return id != null && SCULPTOR_ID.equals(id.toString());
    }

    /** İstemci tiki: yürürken yön alanlarını besler, dururken pozu tutar, havada yürümeyi söndürür. */
    public static void onTick(Player player, LivingEntity fake) {
        if (player == null || !isMowzieMorph(fake)) return;
        int id = fake.m_19879_();
        PIN_BEFORE.put(id, MowzieWalkState.pinRuns());
        MowzieWalkState.trackSettle(player, fake);
        boolean walking = MowzieWalkState.shouldWalkFor(fake, player);
        boolean airborne = !walking && MowzieWalkState.isAirborne(player);
        if (walking) {
            MowzieWalkState.releaseWalkHold(fake);
            MowzieWalkState.releaseLegPlantsSmoothly(fake);
            if (!Boolean.FALSE.equals(MowzieWalkState.directionalWalkDecision(fake))) {
                MowzieWalkState.applyDirectional(fake, player.m_20184_());
            }
        } else if (airborne) {
            MowzieWalkState.holdAirborne(fake);
        } else {
            MowzieWalkState.holdStill(fake, player);
        }
        PIN_EXPECTED.put(id, !walking && !airborne);
        MowzieWalkState.freezeFrameTick(fake);
        LLibraryAnimationBridge.clearStuckClip(fake, walking, ModdedMorphAnimationBridge.morphActionWindowActive(player));
    }

    /** Duruş tutulurken sahte canlının oyuncuya sabitlenmesi bu tikte çalıştı mı; çalışmadıysa bir kez uyarır. */
    public static void checkPinRan(Player player, LivingEntity fake) {
        if (player == null || !isMowzieMorph(fake)) return;
        int id = fake.m_19879_();
        if (!PIN_EXPECTED.getOrDefault(id, false)) return;
        Long before = PIN_BEFORE.get(id);
        if (before != null && MowzieWalkState.pinRuns() == before && !pinWarned) {
            pinWarned = true;
            LOGGER.warn("[MorphWalk] {}: durus tutuldu ama oyuncuya sabitleme calismadi", fake.m_6095_().m_147048_());
        }
    }

    /** Mowzie yürüme tanısı açıkken (-Dmorphosof.mowzieWalkDebug ya da config) yürüme/duruş geçişlerini loglar. */
    public static void autoWalkDiagnostics(Player player, LivingEntity fake) {
        if (player == null || !isMowzieMorph(fake) || !walkDebug()) return;
        boolean walking = MowzieWalkState.shouldWalkFor(fake, player);
        Boolean prev = WALK_LOGGED.put(fake.m_19879_(), walking);
        if (prev != null && prev == walking) return;
        LOGGER.info("[MorphWalk] {}: {} | blend={} | {} | bacak={} | tutma={}", fake.m_6095_().m_147048_(),
                walking ? "YURUYOR" : "DURUYOR", MowzieWalkState.poseBlend(fake), MowzieWalkState.frameDebug(fake),
                MowzieWalkState.legHeights(fake), MowzieLegRest.debug(fake));
    }

    /** Çizimden hemen önce: duruş tutuluyorsa kare sayacını yakalanan faza kilitler. */
    public static boolean freezeForRender(Player player, LivingEntity fake, float partialTick) {
        if (player == null || !isMowzieMorph(fake) || !MowzieWalkState.poseHoldActive(fake)) return false;
        MowzieWalkState.lockFrameForRender(fake, partialTick);
        return true;
    }

    /** Frostmaw'ın uyanıklık durumu (getActive), okunamazsa "?". */
    public static Object frostmawActiveForDebug(LivingEntity fake) {
        if (!isFrostmaw(fake)) return "?";
        try {
            return fake.getClass().getMethod("getActive").invoke(fake);
        } catch (Throwable t) {
            return "?";
        }
    }

    public static String describe(LivingEntity fake) {
        resolve();
        StringBuilder sb = new StringBuilder();
        sb.append("mowzie kurulu: ").append(mowzieEntityClass != null ? "evet" : "HAYIR").append('\n');
        if (!isMowzieMorph(fake)) {
            sb.append("(bu canli bir Mowzie morph'u degil)\n");
            return sb.toString();
        }
        sb.append("frostmaw: ").append(isFrostmaw(fake)).append(" | sculptor: ").append(isSculptor(fake)).append('\n');
        sb.append("durus blend: ").append(MowzieWalkState.poseBlend(fake))
                .append(" | tam: ").append(MowzieWalkState.poseHoldFull(fake)).append('\n');
        sb.append("sabitleme sayaci: ").append(MowzieWalkState.pinRuns())
                .append(" | ").append(MowzieWalkState.frameDebug(fake)).append('\n');
        sb.append("bacak tutma: ").append(MowzieLegRest.debug(fake)).append('\n');
        sb.append("takili klip: ").append(LLibraryAnimationBridge.stuckClipTicks(fake)).append(" tick | temizlenen: ")
                .append(LLibraryAnimationBridge.stuckClearedCount()).append('\n');
        return sb.toString();
    }

    private static boolean walkDebug() {
        try {
            return Boolean.getBoolean("morphosof.mowzieWalkDebug") || Config.MOWZIE_WALK_DEBUG.get();
        } catch (Throwable t) {
            return Boolean.getBoolean("morphosof.mowzieWalkDebug");
        }
    }
}
