/*
 * Runs a one-time walk diagnostic after the server has started, and only when the debug switch is
 * on. It creates one instance of each registered mowziesmobs entity type, plus two vanilla control
 * types, ticks it under fixed scenarios and logs how its walk-related state changes. report sets
 * the order: three checks that need no probed creature, then the per-type measure loop, then the
 * controls, then the rooted-morph config check. Within measure, every phase runs on the same
 * creature, so the state one phase leaves behind is where the next phase starts. Failures are
 * caught per type or per check and logged as warnings, so the run continues.
 */
package morph;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Teshis: sunucu basladiginda her mowziesmobs canlisini sahte bir canli olarak yaratir,
 * tick'ler boyunca calistirir ve yurume alanlarinin (moveDir*, ControlledAnimation,
 * vanilya yurume dongusu, bacaklar) durma / yurume / fix kosullarinda nasil degistigini
 * "MorphWalk" etiketiyle loglar. Ayar (veya sistem ozelligi) kapaliysa calismaz.
 */
public final class MowzieWalkProbe {

    /**
     * Every line goes through this logger with a [MorphWalk] prefix, so the whole probe output can
     * be filtered together.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    /** Ilerleyen alan listesinden cikarilan, yurumeyle ilgisiz sayisal alan adlari. */
    private static final String[] NOISE = {"xo", "yo", "zo", "xOld", "yOld", "zOld", "yRotO", "xRotO", "yHeadRotO",
            "yBodyRotO", "tickCount", "walkDist", "walkDistO", "age", "frame", "noActionTime", "fallDistance",
            "lastRenderUpdateTime", "hurtTime", "deathTime", "swingTime", "attackAnim", "oAttackAnim",
            "ambientSoundTime", "flyDist", "random", "invulnerableTime"};

    /**
     * Tick count for each runTicks call and each aiTargetEast run; measurePostTickPin uses its own
     * 60 and traceFix its own 5.
     */
    private static final int TICKS = 40;

    private MowzieWalkProbe() {}

    /**
     * Fires only if this class is registered on the event bus. Any throwable from the whole report
     * is caught here, so a failure in the probe only logs a warning.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (!debugEnabled()) return;
        try {
            // Everything in the run, creatures and fake player alike, is created in this single
            // level.
            report(event.getServer().m_129783_());
        } catch (Throwable t) {
            LOGGER.warn("[MorphWalk] olcum basarisiz", t);
        }
    }

    /** -Dmorphosof.mowzieWalkDebug verilmisse o, yoksa config. */
    private static boolean debugEnabled() {
        try {
            // The system property overrides the config only when it is present at all.
            // -Dmorphosof.mowzieWalkDebug=false turns the probe off even if the config enables it,
            // and any value other than true, ignoring case, counts as off.
            if (System.getProperty("morphosof.mowzieWalkDebug") != null) {
                return Boolean.getBoolean("morphosof.mowzieWalkDebug");
            }
            return Config.MOWZIE_WALK_DEBUG.get();
        } catch (Throwable t) {
            return false;
        }
    }

    private static void report(ServerLevel level) {
        LOGGER.info("[MorphWalk] === Mowzie's yurume durumu olcumu (sahte morph canlisi) ===");
        // These three checks run before the registry loop, so they are logged even when no
        // mowziesmobs type exists. measureMenuNesting then only reports that its types are absent.
        measureAirborneRule(level);
        measureMenuNesting();
        measurePlainFormRule();
        // found counts every listed type, even one whose measure threw. The early return therefore
        // happens only when the registry lists no mowziesmobs type at all, and in that case the
        // vanilla controls and the rooted-config check are skipped too.
        int found = 0;
        for (EntityType<?> type : allMowzieTypes()) {
            found++;
            try {
                measure(level, type);
            } catch (Throwable t) {
                LOGGER.warn("[MorphWalk] {} olculemedi: {}", id(type), t.toString());
            }
        }
        if (found == 0) {
            LOGGER.info("[MorphWalk] hicbir mowziesmobs canlisi kayitli degil (mod kurulu mu?)");
            return;
        }
        // Kontrol: vanilya turleri.
        for (EntityType<?> type : new EntityType[]{EntityType.f_20510_, EntityType.f_20501_}) {
            try {
                measure(level, type);
            } catch (Throwable t) {
                LOGGER.warn("[MorphWalk] kontrol {} olculemedi: {}", id(type), t.toString());
            }
        }
        // Runs last, so its matched and orphan summary ends the log block.
        measureRootedConfig();
    }

    /**
     * compat.rootedMorphs ayarindaki id'lerin hangi kayitli mowziesmobs turleriyle
     * eslestigini, hicbirine uymayan id'leri ve koklenmis sayilan turleri loglar.
     */
    private static void measureRootedConfig() {
        // Ids on both sides are exact namespace:path strings. A config entry without the
        // namespace, with different case, or naming a type outside mowziesmobs therefore ends up
        // in orphan.
        Set<String> registered = new HashSet<>();
        for (EntityType<?> type : allMowzieTypes()) registered.add(id(type));
        List<String> configured = new ArrayList<>();
        try {
            List<? extends String> list = Config.ROOTED_MORPHS.get();
            if (list != null) {
                for (String s : list) {
                    // Null and blank entries are dropped and the rest trimmed. Duplicates are
                    // kept, so one id listed twice counts twice in both the configured and matched
                    // sizes.
                    if (s == null || s.isBlank()) continue;
                    configured.add(s.trim());
                }
            }
        } catch (Throwable t) {
            // If the config cannot be read, configured stays empty and the summary reports zero
            // entries instead of aborting.
            LOGGER.warn("[MorphWalk] rootedMorphs ayari okunamadi: {}", t.toString());
        }
        List<String> matched = new ArrayList<>();
        List<String> orphan = new ArrayList<>();
        for (String c : configured) {
            if (registered.contains(c)) matched.add(c);
            else orphan.add(c);
        }
        LOGGER.info("[MorphWalk] KOKLENMIS MORF AYARI (compat.rootedMorphs): ayarda={} kayitli-turle-eslesen={} -> {}",
                configured.size(), matched.size(), matched);
        if (!orphan.isEmpty()) {
            LOGGER.warn("[MorphWalk] KOKLENMIS MORF AYARI: su id'ler HICBIR kayitli ture uymuyor (yazim hatasi olabilir, kisitlama sessizce olu kalir): {}",
                    orphan);
        }
        for (EntityType<?> type : allMowzieTypes()) {
            // Rootedness comes from MorphRooted for each registered type, not from the matched
            // list. The log therefore shows what that check actually decides, and only rooted
            // types get a line.
            boolean rooted = MorphRooted.isRootedType(type);
            if (rooted) {
                LOGGER.info("[MorphWalk] {}: KOKLENMIS -> oyuncu bu morph'ta WASD ile yuruyemez (animasyon serbest)",
                        id(type));
            }
        }
    }

    /**
     * Sahte oyuncuyla yerde/havada, duruyor/yuruyor kosullarinda shouldWalk ve
     * shouldWalkCycle sonuclarini olcer; sonda hiz sifirlanir.
     */
    private static void measureAirborneRule(ServerLevel level) {
        try {
            // The fake player comes from the platform's per-level factory. The velocity is set
            // back to still at the end, but the last flag call leaves it at false.
            FakePlayer fp = FakePlayerFactory.getMinecraft(level);
            Vec3 still = Vec3.f_82478_;
            Vec3 walking = new Vec3(0.12, 0.0, 0.12);
            // Each shouldWalk call reads the flag and velocity set just before it. The flag is set
            // to true once for the two ground cases and to false once for the four air cases.
            // walking is 0.12 on both x and z, about 0.17 horizontally.
            fp.m_6853_(true); fp.m_20256_(still);
            boolean groundStill = MowzieWalkState.shouldWalk(fp);
            fp.m_20256_(walking);
            boolean groundMoving = MowzieWalkState.shouldWalk(fp);
            fp.m_6853_(false); fp.m_20256_(walking);
            boolean airMoving = MowzieWalkState.shouldWalk(fp);
            fp.m_20256_(still);
            boolean airStill = MowzieWalkState.shouldWalk(fp);
            // Yurume dongusu kapisi: havada+yuruyor -> true beklenir.
            fp.m_20256_(walking);
            boolean airMovingCycle = MowzieWalkState.shouldWalkCycle(fp);
            fp.m_20256_(still);
            boolean airStillCycle = MowzieWalkState.shouldWalkCycle(fp);
            fp.m_20256_(Vec3.f_82478_);
            // The expected values in both lines are fixed text written into the message; nothing
            // here compares them with the results.
            LOGGER.info("[MorphWalk] HAVADA YURUME KURALI: yerde+duruyor={} (beklenen false) | yerde+yuruyor={} (beklenen true) | HAVADA+yuruyor={} (beklenen false) | HAVADA+duruyor={} (beklenen false)",
                    groundStill, groundMoving, airMoving, airStill);
            LOGGER.info("[MorphWalk] YURUME DONGUSU KAPISI (v1.0.46): HAVADA+yuruyor={} (beklenen true, yerdekiyle ayni) | HAVADA+duruyor={} (beklenen false)",
                    airMovingCycle, airStillCycle);
        } catch (Throwable t) {
            LOGGER.warn("[MorphWalk] hava kurali olculemedi: {}", t.toString());
        }
    }

    /**
     * Menu yuvalama: baby_foliaath'in ana turu foliaath'a cozulup cozulmedigini ve
     * iki girdinin ayri varyant anahtarlari olup olmadigini loglar.
     */
    private static void measureMenuNesting() {
        // Both lookups must succeed before any MorphVariant call. A registry error or a missing
        // type returns early with a single info or warn line.
        EntityType<?> baby = null;
        EntityType<?> adult = null;
        try {
            baby = ForgeRegistries.ENTITY_TYPES.getValue(
                    ResourceLocation.fromNamespaceAndPath("mowziesmobs", "baby_foliaath"));
            adult = ForgeRegistries.ENTITY_TYPES.getValue(
                    ResourceLocation.fromNamespaceAndPath("mowziesmobs", "foliaath"));
        } catch (Throwable t) {
            LOGGER.warn("[MorphWalk] MENU YUVA: registry okunamadi: {}", t.toString());
            return;
        }
        if (baby == null || adult == null) {
            LOGGER.info("[MorphWalk] MENU YUVA: baby_foliaath={} foliaath={} (mod yok veya ad degisti)",
                    baby != null, adult != null);
            return;
        }
        EntityType<?> resolvedParent = MorphVariant.nestedVariantParent(baby);
        // Both entries use an empty tag, so any difference in display name or variant key comes
        // from the type alone. Separate entries means the two variant keys differ.
        MorphVariant babyEntry = new MorphVariant(baby, new CompoundTag());
        MorphVariant adultEntry = new MorphVariant(adult, new CompoundTag());
        LOGGER.info("[MorphWalk] MENU YUVA: bebek={} -> ana={} (beklenen foliaath) | ana kendi hucresinde={} | bebek girdisi='{}' | ana girdisi='{}' | girdiler ayri={}",
                id(baby), id(resolvedParent), !MorphVariant.isNestedVariant(adult),
                babyEntry.getDisplayName(), adultEntry.getDisplayName(),
                !babyEntry.getVariantKey().equals(adultEntry.getVariantKey()));
    }

    /**
     * Menu duz form kurali: birkac vanilya turu icin tum varyantlar acikken duz formun
     * ayri bir girdi olarak eksik sayilip sayilmadigini loglar.
     */
    private static void measurePlainFormRule() {
        try {
            EntityType<?>[] types = {
                    EntityType.f_20558_,
                    EntityType.f_20553_,
                    EntityType.f_147035_,
                    EntityType.f_20526_,
            };
            List<String> rows = new ArrayList<>();
            for (EntityType<?> t : types) {
                List<MorphVariant> unlocked = new ArrayList<>();
                // A type without variant support is tested with an empty unlocked list. One with
                // support gets every variant unlocked, which is the all-unlocked case that
                // isPlainFormMissing must judge.
                if (MorphVariant.supportsVariants(t)) unlocked.addAll(MorphVariant.allVariantsFor(t));
                boolean missing = MorphVariant.isPlainFormMissing(unlocked, t);
                rows.add(t.m_147048_() + "=" + (missing
                        ? "duz form AYRI girdi (dokunulmadi)"
                        : "duz form varyantla temsil ediliyor"));
            }
            LOGGER.info("[MorphWalk] MENU DUZ FORM KURALI: {} | creeper icin beklenen: duz girdi eklensin",
                    String.join(" | ", rows));
        } catch (Throwable t) {
            LOGGER.warn("[MorphWalk] MENU DUZ FORM olcumu basarisiz: {}", t.toString());
        }
    }

    /**
     * AI'li mobda hedef doguya konunca fix olmadan ve fix ile yaw kaymasini, konum
     * kaymasini ve hizi karsilastirir.
     */
    private static void measureAiTarget(EntityType<?> type, LivingEntity fake,
                                        double x, double y, double z) {
        // Types that are not Mob are skipped with one info line. Everything else runs the AI
        // scenario twice on the same creature, first without the fix and then with it.
        if (!(fake instanceof Mob)) {
            LOGGER.info("[MorphWalk] {} AI HEDEFI: Mob degil (AI'si yok) — olcum gerekmez", id(type));
            return;
        }
        try {
            double yawOff = aiTargetEast(fake, x, y, z, false);
            // Drift is the horizontal distance from the anchor x, z, read after the run returns. A
            // failed run gives NaN here.
            double driftOff = Math.hypot(fake.m_20185_() - x, fake.m_20189_() - z);
            double speedOff = fake.m_6113_();
            double yawOn = aiTargetEast(fake, x, y, z, true);
            double driftOn = Math.hypot(fake.m_20185_() - x, fake.m_20189_() - z);
            double speedOn = fake.m_6113_();
            LOGGER.info("[MorphWalk] {} AI HEDEFI DOGU: fixYOK yawKaymasi={} kayma={} hiz={} -> fixVAR yawKaymasi={} kayma={} hiz={} | duzeldi={}",
                    id(type), fmt(yawOff), fmt(driftOff), fmt(speedOff),
                    fmt(yawOn), fmt(driftOn), fmt(speedOn),
                    (yawOn < yawOff - 1.0 && driftOn <= driftOff + 1e-6) ? "EVET" : "HAYIR");
        } catch (Throwable t) {
            LOGGER.warn("[MorphWalk] {} AI HEDEFI olcumu basarisiz: {}", id(type), t.toString());
        }
    }

    /**
     * Navigasyon ve hareket kontrolcusunun hedefini 10 blok doguya koyup canliyi yerinde
     * tick'ler; istenirse her tick sonrasi fix uygular. Baslangica gore yaw farkini
     * dondurur (hata olursa NaN).
     */
    private static double aiTargetEast(LivingEntity fake, double x, double y, double z, boolean applyFix) {
        try {
            // moveDir values are reseeded and the creature re-anchored at the start of every run.
            // Without the reseed, the second run would start from whatever the first one left.
            seedDirectional(fake);
            fake.m_6034_(x, y, z);
            fake.m_146867_();
            // The reference yaw, body, head and pitch are captured before any tick and before the
            // targets are set. holdRotation restores these values when the fix is on.
            double yaw0 = fake.m_146908_();
            float refYaw = (float) yaw0;
            float refBody = fake.f_20883_;
            float refHead = fake.f_20885_;
            float refPitch = fake.m_146909_();
            if (fake instanceof Mob mob) {
                // Both targets are set once, ten blocks along +x at speed factor 1.0, and are not
                // refreshed inside the loop.
                mob.m_21573_().m_26519_(x + 10, y, z, 1.0);
                mob.m_21566_().m_6849_(x + 10, y, z, 1.0);
            }
            for (int i = 0; i < TICKS; i++) {
                fake.m_6034_(x, y, z);
                fake.m_146867_();
                fake.m_6034_(x, y, z);
                fake.m_20256_(Vec3.f_82478_);
                // A throwing tick is ignored here without being counted, unlike in runTicks.
                try { fake.m_8119_(); } catch (Throwable ignored) {}
                // The fix calls run after the tick, so they overwrite whatever the tick just wrote
                // to the walk signals, movement controller and rotation.
                if (applyFix) {
                    MowzieWalkState.freezeWalkSignals(fake);
                    MowzieWalkState.holdMovementController(fake);
                    MowzieWalkState.holdRotation(fake, refYaw, refBody, refHead, refPitch);
                }
            }
            // The result is the absolute difference between the final yaw and the starting yaw,
            // after the Mth call. The catch returns NaN so that the caller's comparison fails.
            return Math.abs(Mth.m_14175_(fake.m_146908_() - yaw0));
        } catch (Throwable t) {
            return Double.NaN;
        }
    }

    /**
     * Yuruttukten sonra 5 tick boyunca yurume dongusunun tick oncesi, tick sonrasi ve
     * fix sonrasi durumunu loglar.
     */
    private static void traceFix(LivingEntity fake, double x, double y, double z) {
        seedDirectional(fake);
        // Walking 40 ticks at 0.2 along x first gives the walk cycle non-zero speed and phase to
        // lose during the five traced ticks.
        runTicks(fake, x, y, z, new Vec3(0.2, 0.0, 0.0), false); // once yurutup sonra durdur
        for (int i = 0; i < 5; i++) {
            String beforeTick = state(fake);
            fake.m_6034_(x, y, z);
            fake.m_146867_();
            fake.m_6034_(x, y, z);
            fake.m_20256_(Vec3.f_82478_);
            try { fake.m_8119_(); } catch (Throwable ignored) {}
            String afterTick = state(fake);
            // The fix sequence is applied after the raw tick, and each trace line shows all three
            // states. That makes it visible whether the tick itself or the fix is what changes the
            // cycle.
            MowzieWalkState.refreshOldPosition(fake);
            MowzieWalkState.freezeWalkCycle(fake);
            MowzieWalkState.zeroDirectional(fake);
            MowzieWalkState.settleWalkAnimToZero(fake);
            LOGGER.info("[MorphWalk] {} [IZ {}]: tick oncesi {} | tick sonrasi {} | FIX sonrasi {} (render bunu gorur)",
                    id(fake.m_6095_()), i + 1, beforeTick, afterTick, state(fake));
        }
    }

    /** Vanilya yurume dongusunun hiz, faz ve isMoving degerleri. */
    private static String state(LivingEntity fake) {
        // Locale.ROOT keeps the decimal point a dot whatever the server locale is, so log lines
        // from different machines can be compared.
        return String.format(Locale.ROOT, "hiz=%.3f faz=%.3f isMoving=%s",
                fake.f_267362_.m_267731_(), fake.f_267362_.m_267756_(),
                fake.f_267362_.m_267780_());
    }

    /** moveDir* alanlarina sabit ileri yurume degeri yazar. */
    private static void seedDirectional(LivingEntity fake) {
        // Called before every phase that should start from a walking moveDir state, so a phase is
        // not measured against zeros left by an earlier one.
        MowzieWalkState.applyDirectional(fake, new Vec3(1.0, 0.0, 0.0));
    }

    /**
     * 40 tick calistirir (her tick: konumu sabitle, hizi ayarla, tick'le, istenirse fix
     * uygula). Tick sirasinda atilan istisna sayisini dondurur.
     */
    private static int runTicks(LivingEntity fake, double x, double y, double z, Vec3 delta, boolean applyFix) {
        int errors = 0;
        String firstError = null;
        for (int i = 0; i < TICKS; i++) {
            fake.m_6034_(x, y, z);
            fake.m_146867_();
            fake.m_6034_(x, y, z);
            fake.m_20256_(delta);
            // A throwing tick is counted and the loop goes on, so even a type that throws on every
            // tick gets all iterations and all fix calls. Only the first error text is kept for
            // the single warning.
            try { fake.m_8119_(); } catch (Throwable t) { errors++; if (firstError == null) firstError = t.toString(); }
            // This fix set differs from the one in aiTargetEast: it holds leg plants and clears
            // the animation clip, and it does not hold the controller or the rotation.
            if (applyFix) {
                MowzieWalkState.freezeWalkSignals(fake);
                MowzieWalkState.holdLegPlants(fake);
                LLibraryAnimationBridge.clearClip(fake);
            }
        }
        if (firstError != null) {
            LOGGER.warn("[MorphWalk] {}: tick {} kez istisna atti (alanlar DONAR!) ilk: {}",
                    id(fake.m_6095_()), errors, firstError);
        }
        return errors;
    }

    /**
     * 60 tick boyunca her tick sonrasi canliyi yerine sabitler; canlinin kendi hareketini,
     * eski konuma gore kayma payini ve walkDist farkini olcer.
     */
    private static void measurePostTickPin(EntityType<?> type, LivingEntity fake,
                                           double x, double y, double z) {
        double maxSelf = 0;
        double maxSlide = 0;
        double maxWalkDist = 0;
        int errors = 0;
        seedDirectional(fake);
        for (int i = 0; i < 60; i++) {
            fake.m_6034_(x, y, z);
            fake.m_20256_(Vec3.f_82478_);
            MowzieWalkState.refreshOldPosition(fake);
            try { fake.m_8119_(); } catch (Throwable t) { errors++; }
            // maxSelf is read right after the tick, before re-pinning, so it records how far the
            // tick itself moved the creature. It is reported but plays no part in pass.
            maxSelf = Math.max(maxSelf,
                    Math.hypot(fake.m_20185_() - x, fake.m_20189_() - z));
            fake.m_6034_(x, y, z);
            fake.m_20334_(0.0, 0.0, 0.0);
            MowzieWalkState.refreshOldPosition(fake);
            fake.f_19867_ = fake.f_19787_;
            // The slide is the larger of the horizontal and vertical gaps between the position and
            // the fields just refreshed. For example, 0.0 horizontal and 0.002 vertical gives
            // 0.002, which exceeds 1e-6 and fails.
            maxSlide = Math.max(maxSlide,
                    Math.max(Math.hypot(fake.m_20185_() - fake.f_19854_, fake.m_20189_() - fake.f_19856_),
                            Math.abs(fake.m_20186_() - fake.f_19855_)));
            maxWalkDist = Math.max(maxWalkDist, Math.abs(fake.f_19787_ - fake.f_19867_));
        }
        // Pass needs no tick errors at all and both maxima within 1e-6. Any single throwing tick
        // among the 60 fails the row.
        boolean pass = errors == 0 && maxSlide <= 1.0e-6 && maxWalkDist <= 1.0e-6f;
        LOGGER.info("[MorphWalk] {} [TICK SONRASI 60 tick]: kendi hareketi(max)={} | kayma payi(max)={} | walkDist farki(max)={} | tickHatasi={} -> {}",
                id(type), fmt(maxSelf), fmt(maxSlide), fmt(maxWalkDist), errors,
                pass ? "PASS (render oyuncunun konumunu gorur, kayma payi sifir)"
                     : "FAIL (render'da kayacak pay var)");
    }

    private static void logRow(EntityType<?> type, String phase, int errors,
                               LivingEntity fake, List<String> advancing) {
        String name = id(type);
        if (errors > 0) {
            LOGGER.info("[MorphWalk] {} [{}]: TICK HATASI={} -> alanlar guncellenmiyor olabilir",
                    name, phase, errors);
        }
        // moveDir indices 0 to 3 are logged as F, B, L and R. dbl turns the NaN or -1 sentinel
        // into null, which fmt prints as --.
        Double mdf = dbl(MowzieWalkState.moveDir(fake, 0));
        Double mdb = dbl(MowzieWalkState.moveDir(fake, 1));
        Double mdl = dbl(MowzieWalkState.moveDir(fake, 2));
        Double mdr = dbl(MowzieWalkState.moveDir(fake, 3));
        // Read by reflection, and only when a field with this exact name is declared as double
        // somewhere in the class chain. Otherwise it prints --.
        Double pmdf = num(fake, "prevMoveDirForward");
        Double walk = dbl(MowzieWalkState.walkAnimTimer(fake));
        Double walkPrev = dbl(MowzieWalkState.walkAnimPrevTimer(fake));
        double posX = fake.m_20185_() - fake.f_19854_;
        double posZ = fake.m_20189_() - fake.f_19856_;
        double delta = Math.hypot(fake.m_20184_().f_82479_, fake.m_20184_().f_82481_);
        double swingSpeed = fake.f_267362_.m_267731_();
        double swingPos = fake.f_267362_.m_267756_();
        boolean moving = fake.f_267362_.m_267780_();
        LOGGER.info("[MorphWalk] {} [{}]: moveDirF={} B={} L={} R={} | prevF={} | CA(timer/prevtimer)={}/{} | konum farki=({}, {}) | delta={} | yurume dongusu hiz/faz={}/{} isMoving={} | bacak={} | LLIBRARY KLIBI={}",
                name, phase, fmt(mdf), fmt(mdb), fmt(mdl), fmt(mdr), fmt(pmdf), fmt(walk), fmt(walkPrev),
                fmt(posX), fmt(posZ), fmt(delta), fmt(swingSpeed), fmt(swingPos), moving,
                MowzieWalkState.legHeights(fake), LLibraryAnimationBridge.clipDebug(fake));
        if (MowzieAnimationBridge.isFrostmaw(fake)) {
            LOGGER.info("[MorphWalk] {} [{}]: frostmaw ACTIVE={} (varsayilan uyanik olmali)",
                    name, phase, MowzieAnimationBridge.frostmawActiveForDebug(fake));
        }
        // GeckoLib'in isMoving kararina giren ham degerler.
        double motion = (Math.abs(fake.m_20184_().f_82479_) + Math.abs(fake.m_20184_().f_82481_)) / 2.0;
        LOGGER.info("[MorphWalk] {} [{}]: GECKOLIB girdileri -> hareketGirdisi={} yurumeHizi={} => isMoving={} | supurme={}",
                name, phase, fmt(motion), fmt(swingSpeed),
                (motion >= 0.015 && swingSpeed != 0.0) ? "EVET" : "hayir",
                MowzieWalkState.sweepSummary(fake.getClass()));
        // A null list, as the walking phase passes, skips the field report. An empty list prints
        // an explicit no-advancing-fields line.
        if (advancing == null) return;
        if (advancing.isEmpty()) {
            LOGGER.info("[MorphWalk] {} [{}]: ILERLEYEN ALAN YOK (duruyor)", name, phase);
        } else {
            LOGGER.info("[MorphWalk] {} [{}]: ILERLEYEN ALANLAR -> {}", name, phase, String.join(", ", advancing));
        }
    }

    /** Kayitli tum mowziesmobs turleri, id'ye gore sirali; registry okunamazsa bos ya da eksik. */
    private static List<EntityType<?>> allMowzieTypes() {
        // Sorting by id keeps the log order stable between runs. A registry error keeps whatever
        // was collected before it. The list is rebuilt on every call: three times per run.
        List<EntityType<?>> out = new ArrayList<>();
        try {
            for (ResourceLocation key : ForgeRegistries.ENTITY_TYPES.getKeys()) {
                if (!"mowziesmobs".equals(key.m_135827_())) continue;
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(key);
                if (type != null) out.add(type);
            }
        } catch (Throwable ignored) {}
        out.sort((first, second) -> id(first).compareTo(id(second)));
        return out;
    }

    private static void measure(ServerLevel level, EntityType<?> type) {
        Entity created = type.m_20615_(level);
        // Types that create nothing, or create a non-living entity, return without even a header
        // line, although report still counted them as found.
        if (!(created instanceof LivingEntity fake)) return;
        fake.m_20242_(true);
        fake.m_20331_(true);
        fake.f_19794_ = true;
        // A zero-size box, set once here, stays for every phase, because all phases reuse this
        // creature.
        fake.m_20011_(new AABB(0, 0, 0, 0, 0, 0));
        // The anchor is the level's block position, moved to the block centre in x and z and
        // raised two blocks. Every phase re-pins the creature to this point.
        double x = level.m_220360_().m_123341_() + 0.5;
        double y = level.m_220360_().m_123342_() + 2.0;
        double z = level.m_220360_().m_123343_() + 0.5;
        fake.m_7678_(x, y, z, 0, 0);
        fake.m_146867_();

        boolean directional = MowzieWalkState.hasDirectionalWalk(fake.getClass());
        boolean caWalk = MowzieWalkState.hasWalkAnim(fake.getClass());
        LOGGER.info("[MorphWalk] --- {} ---", id(type));
        LOGGER.info("[MorphWalk] {}: yurume kaynaklari -> moveDir*={}  ControlledAnimation(yurume)={}  vanilya=VAR",
                id(type), directional ? "VAR" : "yok", caWalk ? "VAR" : "yok");

        // A) Duruyor, fix yok.
        Map<String, Double> before = snapshot(fake);
        fake.m_6034_(x, y, z); fake.m_20256_(Vec3.f_82478_);
        fake.m_8119_();
        fake.m_6034_(x, y, z);
        int errorsA = runTicks(fake, x, y, z, Vec3.f_82478_, false);
        Map<String, Double> after = snapshot(fake);
        logRow(type, "DURUYOR (ham)", errorsA, fake, advancing(before, after));

        // B) Yuruyor, fix yok.
        int errorsB = runTicks(fake, x, y, z, new Vec3(0.2, 0.0, 0.0), false);
        logRow(type, "YURUYOR", errorsB, fake, null);

        // C) Duruyor, moveDir* yeniden tohumlanmis, fix yok.
        if (directional) {
            seedDirectional(fake);
            Map<String, Double> cBefore = snapshot(fake);
            int errorsC = runTicks(fake, x, y, z, Vec3.f_82478_, false);
            logRow(type, "DURUYOR (fix YOK)", errorsC, fake, advancing(cBefore, snapshot(fake)));
        }

        // D) Yuruttukten sonra duruyor, fix acik.
        seedDirectional(fake);
        // The snapshot is taken after real walking and before the fixed stop run. The advancing
        // list therefore names only the fields the fix did not hold still.
        runTicks(fake, x, y, z, new Vec3(0.2, 0.0, 0.0), false); // once gercekten yurut
        Map<String, Double> dBefore = snapshot(fake);
        int errorsD = runTicks(fake, x, y, z, Vec3.f_82478_, true);
        logRow(type, "DURUYOR (fix VAR)", errorsD, fake, advancing(dBefore, snapshot(fake)));

        // Bacaklar: dururken fix olmadan kendiliginden adim atiyor mu, fix ile sabit kaliyor mu.
        if (MowzieWalkState.hasLegSolver(fake.getClass())) {
            MowzieWalkState.releaseLegPlants(fake);
            String h0 = MowzieWalkState.legHeights(fake);
            int errorsF = runTicks(fake, x, y, z, Vec3.f_82478_, false);
            String h1 = MowzieWalkState.legHeights(fake);
            MowzieWalkState.releaseLegPlants(fake);
            int errorsF2 = runTicks(fake, x, y, z, Vec3.f_82478_, true);
            String h2 = MowzieWalkState.legHeights(fake);
            LOGGER.info("[MorphWalk] {} BACAK (dururken): fixYOK once={} sonra={} -> kendiliginden degisti={} | fixVAR sonra={} -> sabit kaldi={} | hata={}/{}",
                    id(type), h0, h1, h0.equals(h1) ? "hayir" : "EVET (adim atiyor)",
                    h2, h1.equals(h2) ? "evet" : "HAYIR", errorsF, errorsF2);
        } else {
            LOGGER.info("[MorphWalk] {} BACAK: LegSolver alani yok (bacaklar bu yoldan surulmuyor)", id(type));
        }
        // These three run last on the same creature, in this order, each starting from the state
        // the previous phase left.
        measureAiTarget(type, fake, x, y, z);
        measurePostTickPin(type, fake, x, y, z);
        traceFix(fake, x, y, z);
    }

    /** Canlinin (ust siniflar dahil) statik olmayan double/float/int alanlarinin degerleri. */
    private static Map<String, Double> snapshot(LivingEntity entity) {
        Map<String, Double> out = new LinkedHashMap<>();
        // Walks the class chain up to Object but not including it. A subclass field is visited
        // first, so when a superclass declares the same name, its value overwrites the subclass
        // entry in the map.
        for (Class<?> c = entity.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                String key = f.getName();
                if (isNoise(key)) continue;
                try {
                    f.setAccessible(true);
                    // Only double, float and int fields are captured, all widened to double.
                    // Fields that cannot be accessed are skipped silently.
                    if (f.getType() == double.class) {
                        out.put(key, f.getDouble(entity));
                    } else if (f.getType() == float.class) {
                        out.put(key, (double) f.getFloat(entity));
                    } else if (f.getType() == int.class) {
                        out.put(key, (double) f.getInt(entity));
                    }
                } catch (Throwable ignored) {}
            }
        }
        return out;
    }

    private static List<String> advancing(Map<String, Double> before, Map<String, Double> after) {
        List<String> out = new ArrayList<>();
        // Only keys present in both maps are compared. A change larger than 1e-6 is listed as
        // name: old -> new.
        for (Map.Entry<String, Double> e : after.entrySet()) {
            Double b = before.get(e.getKey());
            if (b == null) continue;
            double diff = Math.abs(e.getValue() - b);
            if (diff > 1.0e-6) {
                out.add(String.format(Locale.ROOT, "%s: %s -> %s", e.getKey(), fmt(b), fmt(e.getValue())));
            }
        }
        // Each line starts with the field name, so sorting the strings orders by name. Nine
        // changed fields come out as the first six plus "... (+3 alan)".
        out.sort(String::compareTo);
        if (out.size() > 6) { // en fazla 6 alan, kalani sayi olarak
            List<String> trimmed = new ArrayList<>(out.subList(0, 6));
            trimmed.add("... (+" + (out.size() - 6) + " alan)");
            return trimmed;
        }
        return out;
    }

    /** SRG alan adlari (f_..._) ve NOISE listesindekiler gurultu sayilir. */
    private static boolean isNoise(String name) {
        // Any name longer than three characters that starts with f_ and ends with _ counts as
        // noise; so does any name listed in NOISE.
        if (name.length() > 3 && name.charAt(0) == 'f' && name.charAt(1) == '_' && name.endsWith("_")) return true;
        for (String n : NOISE) if (n.equals(name)) return true;
        return false;
    }

    private static Field field(Class<?> cls, String name) {
        // The nearest declaration up the class chain wins. The result is null when no class short
        // of Object declares the name.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {}
        }
        return null;
    }

    private static Double num(LivingEntity fake, String name) {
        Field f = field(fake.getClass(), name);
        // Only double-typed fields are read. A field of another type, or a read error, gives null,
        // which fmt prints as --.
        if (f != null && f.getType() == double.class) {
            try { return f.getDouble(fake); } catch (Throwable ignored) {}
        }
        return null;
    }

    /** NaN ve -1 "deger yok" anlamina gelir. */
    private static Double dbl(double v) {
        // Maps the NaN and -1 sentinels to null, so fmt prints them as -- instead of as numbers.
        return Double.isNaN(v) || v == -1.0 ? null : v;
    }

    private static String id(EntityType<?> type) {
        // Falls back to the type's own string form when the registry has no key for it, so the log
        // never shows a null id.
        ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(type);
        return rl != null ? rl.toString() : String.valueOf(type);
    }

    /**
     * Null prints as --, and everything else prints with three decimals and a dot separator.
     */
    private static String fmt(Double d) {
        if (d == null) return "--";
        return String.format(Locale.ROOT, "%.3f", d);
    }
}
