/*
 * Runs startup diagnostics for the morph mod's web-walking and hitbox behaviour and only writes
 * log lines. When the server starts, it checks two debug switches and uses a shared fake player to
 * run each report in turn: per-pose hitbox measurements, a reflection check that the mixins left
 * their methods behind, a per-type web-walk decision table, and a movement test through a
 * simulated cobweb. Each report catches its own failures, so one report breaking does not stop the
 * others.
 */
package morph;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import morph.trait.MorphTraitHandler;
import morph.trait.WebWalkerTrait;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebDebugProbe {

    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // The hitbox scan has its own switch and runs before, and apart from, the web-debug check
        // below, so it can be enabled on its own.
        if (hitboxDebugEnabled()) {
            try { reportHitbox(event.getServer()); }
            catch (Throwable t) { LOGGER.warn("[MorphHitbox] hitbox taraması başarısız", t); }
        }
        // Once the hitbox scan is done, the web reports need the web-debug switch.
        if (!debugEnabled()) return;

        LOGGER.info("[MorphWeb] === tanı başlıyor ===");
        reportMixin();
        try { reportDecisions(event.getServer()); }
        catch (Throwable t) { LOGGER.warn("[MorphWeb] karar raporu başarısız", t); }
        try { reportMovement(event.getServer()); }
        catch (Throwable t) { LOGGER.warn("[MorphWeb] hareket ölçümü başarısız oldu", t); }
        LOGGER.info("[MorphWeb] === tanı bitti ===");
    }

    private static boolean debugEnabled() {
        // Boolean.getBoolean is true only when the system property equals "true" (any case), and
        // it short-circuits so the config is not read then; if reading the config throws, only the
        // property decides.
        try { return Boolean.getBoolean("morphosof.webDebug") || Config.WEB_DEBUG.get(); }
        catch (Throwable ignored) { return Boolean.getBoolean("morphosof.webDebug"); }
    }

    private static boolean hitboxDebugEnabled() {
        try { return Boolean.getBoolean("morphosof.hitboxDebug") || Config.HITBOX_DEBUG.get(); }
        catch (Throwable ignored) { return Boolean.getBoolean("morphosof.hitboxDebug"); }
    }

    /**
     * Each probed type is measured standing, crouching and then standing again, and width and
     * height are compared with a 0.005 tolerance. For example, 0.600 standing against 0.603
     * crouching differs by 0.003, so the box counts as stable. The third measurement shows whether
     * the box returns to its standing size after crouching.
     */
    private static void reportHitbox(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        FakePlayer fp = FakePlayerFactory.getMinecraft(level);

        LOGGER.info("[MorphHitbox] === hitbox/eğilme taraması ===");
        // The fake player's own dimensions for the two poses are logged first, as a reference for
        // the morphed values below.
        LOGGER.info("[MorphHitbox] vanilya oyuncu referansı: ayakta={} eğik={}",
                fmtBox(fp.m_6972_(Pose.STANDING)), fmtBox(fp.m_6972_(Pose.CROUCHING)));

        for (EntityType<?> type : probeTypes()) {
            String key = String.valueOf(EntityType.m_20613_(type));
            double[] standing = measureDims(level, fp, type, Pose.STANDING);
            double[] crouching = measureDims(level, fp, type, Pose.CROUCHING);
            double[] standingAgain = measureDims(level, fp, type, Pose.STANDING);
            boolean stable = nearlySame(standing[0], crouching[0]) && nearlySame(standing[1], crouching[1]);
            boolean recovered = nearlySame(standing[0], standingAgain[0]) && nearlySame(standing[1], standingAgain[1]);
            LOGGER.info("[MorphHitbox] {} ayakta={} eğik={} tekrar_ayakta={} → {}{}",
                    key, fmtBox(standing), fmtBox(crouching), fmtBox(standingAgain),
                    stable ? "KUTU SABİT (doğru)"
                            : "!! KUTU DEĞİŞTİ (oyuncu kutusu sızıyor olabilir)",
                    recovered ? "" : "  !! eğilmeden sonra kutu geri dönmedi");
        }
        LOGGER.info("[MorphHitbox] === tarama bitti ===");
    }

    // A few vanilla types plus the first entity of up to four modded namespaces.
    private static List<EntityType<?>> probeTypes() {
        List<EntityType<?>> list = new ArrayList<>();
        list.add(EntityType.f_20557_);
        list.add(EntityType.f_20501_);
        list.add(EntityType.f_20452_);
        list.add(EntityType.f_20565_);
        Set<String> namespaces = new LinkedHashSet<>();
        // The LinkedHashSet keeps namespaces in registry iteration order. Because add returns
        // false for a namespace already seen, only the first id of each namespace is taken. A
        // namespace whose value is null still counts toward the limit of four.
        for (ResourceLocation id : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            if (id.m_135827_().equals("minecraft")) continue;
            if (!namespaces.add(id.m_135827_())) continue;
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
            if (type != null) list.add(type);
            if (namespaces.size() >= 4) break;
        }
        return list;
    }

    /**
     * Puts the fake player at a fixed point 20 below m_151558_() above the spawn block centre and
     * zeroes its velocity. It then applies the morph and pose, and reads the eye height after each
     * step (set pose, two refreshes, MorphEyeHeight.applyField). The intermediate values are
     * logged, which shows at which step the eye height changes.
     */
    private static double[] measureDims(ServerLevel level, FakePlayer fp, EntityType<?> morphType, Pose pose) {
        BlockPos spawn = level.m_220360_();
        fp.m_7678_(spawn.m_123341_() + 0.5, level.m_151558_() - 20, spawn.m_123343_() + 0.5, 0f, 0f);
        fp.m_20256_(Vec3.f_82478_);
        // Morph assignment errors are swallowed, so the measurement still runs, only without the
        // morph.
        try {
            IMorphCapability cap = fp.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap != null) {
                if (morphType != null) cap.setCurrentMorph(morphType);
                else cap.clearMorph();
            }
        } catch (Throwable ignored) {
        }
        fp.m_20124_(pose);
        double afterPose = fp.m_20192_();
        fp.m_6210_();
        double afterRefresh1 = fp.m_20192_();
        fp.m_6210_();
        double afterRefresh2 = fp.m_20192_();
        MorphEyeHeight.applyField(fp);
        double afterSync = fp.m_20192_();
        LOGGER.info("[MorphHitbox]   adım {}: setPose_sonrası={} tazeleme1={} tazeleme2={} senkron_sonrası={} getEyeHeight(pose)={}",
                pose.name(), fmtNum(afterPose), fmtNum(afterRefresh1), fmtNum(afterRefresh2),
                fmtNum(afterSync), fmtNum(fp.m_20236_(pose)));
        // width, height, eye height after sync, getEyeHeight(pose), eye height before sync
        return new double[] { fp.m_20205_(), fp.m_20206_(), afterSync, fp.m_20236_(pose), afterRefresh2 };
    }

    private static String fmtNum(double d) {
        return String.format(Locale.ROOT, "%.3f", d);
    }

    private static boolean nearlySame(double a, double b) {
        // An absolute tolerance of 0.005 blocks, which is below the three-decimal precision shown
        // in the logs.
        return Math.abs(a - b) < 0.005;
    }

    private static String fmtBox(double[] dims) {
        // The array is printed out of index order: eye height after sync (2), then before sync
        // (4), then getEyeHeight (3).
        return String.format(Locale.ROOT, "%.3fx%.3f (göz %.3f / senkron öncesi %.3f / getEyeHeight %.3f)",
                dims[0], dims[1], dims[2], dims[4], dims[3]);
    }

    private static String fmtBox(EntityDimensions dims) {
        return String.format(Locale.ROOT, "%.3fx%.3f", dims.f_20377_, dims.f_20378_);
    }

    /**
     * Reflection on the declared methods is used as a sign that the mixins were applied. Names
     * containing "webWalk" or "morphosof$" count for WebBlock, and "noWebStuck" for Entity.
     */
    private static void reportMixin() {
        try {
            boolean found = false;
            for (Method m : WebBlock.class.getDeclaredMethods()) {
                String n = m.getName();
                if (n.contains("webWalk") || n.contains("morphosof$")) {
                    LOGGER.info("[MorphWeb] WebBlockMixin UYGULANDI: {} {}", m.getReturnType().getSimpleName(), m.getName());
                    found = true;
                }
            }
            if (!found) {
                // If nothing matches, every declared WebBlock method name is listed, so the log
                // shows what is actually there.
                LOGGER.warn("[MorphWeb] !! WebBlockMixin İZİ YOK — mixin uygulanmamış (özellik ölü). "
                        + "WebBlock declared methods: {}", describeMethods());
            }
            boolean stuckFound = false;
            for (Method m : Entity.class.getDeclaredMethods()) {
                if (m.getName().contains("noWebStuck")) stuckFound = true;
            }
            LOGGER.info("[MorphWeb] EntityWebStuckMixin (makeStuckInBlock ağı): {}",
                    stuckFound ? "UYGULANDI" : "İZ YOK");
        } catch (Throwable t) {
            LOGGER.warn("[MorphWeb] mixin denetimi başarısız", t);
        }
    }

    private static String describeMethods() {
        StringBuilder sb = new StringBuilder();
        for (Method m : WebBlock.class.getDeclaredMethods()) sb.append(m.getName()).append(',');
        return sb.toString();
    }

    /**
     * Each type gets its own try, so a failing lookup only skips that row. Calling morphWalksWeb
     * here also fills its decision cache for these types.
     */
    private static void reportDecisions(MinecraftServer server) {
        Level level = server.m_129783_();
        for (EntityType<?> type : new EntityType<?>[] {
                EntityType.f_20479_, EntityType.f_20554_, EntityType.f_20557_, EntityType.f_20501_ }) {
            try {
                LOGGER.info("[MorphWeb] karar {} (gerçek sınıf={}) webWalk={} trait={}",
                        EntityType.m_20613_(type),
                        EntityClassResolver.classOf(type, level),
                        WebWalkImmunity.morphWalksWeb(type, level),
                        MorphTraitHandler.hasTrait(type, WebWalkerTrait.class));
            } catch (Throwable t) {
                LOGGER.warn("[MorphWeb] karar sorgusu başarısız ({})", type, t);
            }
        }
    }

    private static void reportMovement(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        FakePlayer fp = FakePlayerFactory.getMinecraft(level);
        // One fake player is reused for all three runs. Each measure call resets its position,
        // velocity and morph first, so the runs start from the same point.
        double baseline = measure(level, fp, false, null);
        double cowWeb = measure(level, fp, true, EntityType.f_20557_);
        double spiderWeb = measure(level, fp, true, EntityType.f_20479_);
        LOGGER.info("[MorphWeb] hareket (0.30 blok istek): ağsız={} ağ+inek={} ağ+örümcek={}",
                fmt(baseline), fmt(cowWeb), fmt(spiderWeb));
        // Immunity counts as working only if the spider morph moves more than twice as far as the
        // cow morph in the web. For example, spider 0.300 against cow 0.015 gives 0.300 > 0.030,
        // which passes.
        if (spiderWeb > cowWeb * 2) {
            LOGGER.info("[MorphWeb] SONUÇ: muafiyet ÇALIŞIYOR (örümcek ağda serbest yürüyor).");
        } else {
            LOGGER.warn("[MorphWeb] SONUÇ: muafiyet ÇALIŞMIYOR — örümcek ağda hâlâ yavaşlıyor.");
        }
    }

    private static double measure(ServerLevel level, FakePlayer fp, boolean withWeb, EntityType<?> morphType) {
        BlockPos spawn = level.m_220360_();
        double x = spawn.m_123341_() + 0.5;
        double y = level.m_151558_() - 20;
        double z = spawn.m_123343_() + 0.5;
        fp.m_7678_(x, y, z, 0f, 0f);
        fp.m_20256_(Vec3.f_82478_);

        try {
            IMorphCapability cap = fp.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap != null) {
                if (morphType != null) cap.setCurrentMorph(morphType);
                else cap.clearMorph();
            } else {
                LOGGER.warn("[MorphWeb] FakePlayer'da morph capability yok — ölçüm morph'suz sayılır.");
            }
        } catch (Throwable t) {
            LOGGER.warn("[MorphWeb] FakePlayer morph ataması başarısız", t);
        }

        // Simulate standing inside a cobweb without actually placing the block.
        if (withWeb) {
            // The cobweb state is applied at the fake player's own block position, so the
            // following move is affected as if the player stood in a placed web.
            Blocks.f_50033_.m_49966_().m_60682_(level, fp.m_20183_(), fp);
        }

        Vec3 before = fp.m_20182_();
        // A 0.30 step along x with MoverType.SELF is requested. The return value is the
        // straight-line distance actually moved, so a slowdown shows up as a distance below 0.30.
        fp.m_6478_(MoverType.SELF, new Vec3(0.30, 0.0, 0.0));
        return fp.m_20182_().m_82554_(before);
    }

    private static String fmt(double d) {
        return String.format(Locale.ROOT, "%.3f", d);
    }
}
