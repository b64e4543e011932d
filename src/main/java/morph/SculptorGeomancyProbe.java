/*
 * Runs a one-shot diagnostic at server start that morphs a fake player into the mowziesmobs
 * sculptor and logs whether its geomancy abilities start, dig, hold tunnel cells open and run the
 * guard trial. onServerStarted checks the debug switch and calls report. report builds a test rig
 * near spawn and calls the measure methods in a fixed order. Each measure method calls reset
 * first, so one round's morph, effects and abilities do not carry into the next. All of them share
 * one FakePlayer and one rig position. Classes from the other mod are reached by reflection or
 * class-name matching, and a failure is logged as a warning instead of stopping startup.
 */
package morph;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server acilisinda Sculptor geomancy yetenekleri ve Sinav (koruma) sistemi canli olculur.
 * log:   [MorphSCU] ...
 */
public final class SculptorGeomancyProbe {

    /**
     * Every message from this class starts with the [MorphSCU] tag so the whole run can be
     * filtered out of the shared log.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");
    /**
     * Registry id that report resolves first; if it is not registered, report logs a warning and
     * returns before any rig is built.
     */
    private static final String SCULPTOR_ID = "mowziesmobs:sculptor";

    /**
     * Private constructor: the class holds only static helpers and the static event handler.
     */
    private SculptorGeomancyProbe() {}

    /**
     * Runs once the server has started, so levels and registries are ready. It returns at once
     * when debug is off, and any throwable from the run is logged, never rethrown, so server
     * startup goes on either way.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (!debugEnabled()) return;
        // The whole probe runs synchronously inside this call on the level taken from the server,
        // so the world does not tick between steps; every entity the probe needs to advance is
        // ticked by hand.
        try { report(event.getServer().m_129783_()); }
        catch (Throwable t) { LOGGER.warn("[MorphSCU] Sculptor olcumu basarisiz", t); }
    }

    /**
     * The system property takes precedence over the config whenever it is set at all. Setting it
     * to false therefore disables the probe even if the config says true, because
     * Boolean.getBoolean is true only for the text "true" in any case.
     */
    private static boolean debugEnabled() {
        try {
            if (System.getProperty("morphosof.sculptorDebug") != null)
                return Boolean.getBoolean("morphosof.sculptorDebug");
            // The config value is used only when the property is absent; if reading it throws (for
            // example, the config is not loaded yet), the catch returns false.
            return Config.SCULPTOR_GEOMANCY_DEBUG.get();
        } catch (Throwable t) { return false; }
    }

    /**
     * Does the full measurement sequence. Blocks are changed only around the rig, and the finally
     * block always tries to remove the fake player's morph state and the fake player itself.
     */
    private static void report(ServerLevel level) {
        LOGGER.info("[MorphSCU] === Sculptor geomancy + sinav korumasi olcumu ===");
        // A null type means the sculptor id is not in the entity registry; the probe then has
        // nothing to morph into.
        EntityType<?> sculptor = entityType(SCULPTOR_ID);
        if (sculptor == null) {
            LOGGER.warn("[MorphSCU] {} kayitli degil — olcum yok (Mowzie's kurulu mu?).", SCULPTOR_ID);
            return;
        }
        // One fake player serves every round; reset() re-morphs it and moves it back to the rig
        // before each measurement.
        FakePlayer fp = fakePlayer(level);
        // Rig origin is 24 blocks east and 24 south of the spawn point, raised 30 blocks but kept
        // at least 30 below the build ceiling. Example: spawn y 64 and ceiling 320 give min(290,
        // 94) = 94.
        BlockPos rig = new BlockPos(level.m_220360_().m_123341_() + 24,
                Math.min(level.m_151558_() - 30, level.m_220360_().m_123342_() + 30),
                level.m_220360_().m_123343_() + 24);
        try {
            // The floor must exist before reset(), because reset() stands the player one block
            // above the rig origin.
            buildGround(level, rig);
            reset(fp, level, rig, sculptor);
            // Checks the morph itself first: whether the capability accepted the sculptor type,
            // what it now reports ("CAP YOK" when the player has no capability), and whether
            // SculptorGeomancy recognises the player as a sculptor.
            LOGGER.info("[MorphSCU] PROB: morphKurulumu={} mevcutMorph={} sculptorTesti={}",
                    catchMorph(fp, sculptor) ? "OK" : "BASARISIZ",
                    fp.getCapability(MorphCapabilityProvider.MORPH_CAP)
                            .map(c -> String.valueOf(c.getCurrentMorph())).orElse("CAP YOK"),
                    SculptorGeomancy.isSculptor(fp) ? "EVET" : "HAYIR");
            // --- ifade YOKKEN: hicbir yetenek baslamamali ---
            boolean controlStarted = false;
            // Control case: reset() has just removed all effects and no SculptorGeomancy.tick has
            // run yet, so activation is expected to fail. An exception leaves controlStarted
            // false.
            try {
                controlStarted = MowzieAbilityBridge.activate(fp,
                        SculptorGeomancy.abilityField("boulder"));
            } catch (Throwable ignored) {}
            LOGGER.info("[MorphSCU] KONTROL (ifade YOK, el bos): ifadeVar={} | kaya kaldirma basladi={} | aktifYetenek={} (beklenen: ifadeVar=false, basladi=HAYIR)",
                    effectPresent(fp), controlStarted, SculptorGeomancy.activeAbility(fp));
            // --- ifadeyi otur ve olc ---
            reset(fp, level, rig, sculptor);
            // One tick after the second reset gives the player the geomancy state the later rounds
            // rely on; the summary logs what that tick set up.
            SculptorGeomancy.tick(fp);
            LOGGER.info("[MorphSCU] IFADE VERILDI: {}", SculptorGeomancy.debugSummary(fp));
            // Each call passes the ability key for abilityField and a needle, a lowercase fragment
            // searched in nearby entity class names to count what the ability spawned.
            measureAbility(level, fp, rig, sculptor, "kaya kaldirma (sag tik /yer)", "boulder", "boulder");
            measureAbility(level, fp, rig, sculptor, "tunel (sag tik bosluk)",      "tunnel",  "geomancy");
            measureAbility(level, fp, rig, sculptor, "kayayi firlatma (vurus)",     "hit",     "geomancy");
            measureAbility(level, fp, rig, sculptor, "sutun (shift+ziplama)",       "pillar",  "pillar");
            // --- KAPI: yetenek dogrudan baslatilinca kapi duruyor mu? ---
            measureDirectGate(fp, rig, sculptor, level, "tunel  (ItemEarthrendGauntlet.use)", "tunnel");
            measureDirectGate(fp, rig, sculptor, level, "kaya   (onRightClickBlock)", "boulder");
            measureDirectGate(fp, rig, sculptor, level, "firlat (HitBoulder)",        "hit");
            measureDirectGate(fp, rig, sculptor, level, "sutun  (sinav yukselmesi)",   "pillar");
            // --- TUNEL YOL SONUCU: blok kazilabildi mi? ---
            measureTunnelDig(level, fp, rig, sculptor, "YERE-BAKIS", 85f);
            measureTunnelDig(level, fp, rig, sculptor, "GOGE-BAKIS", -85f);
            // --- TUTMA modu: mod acikken blok geri GELMEMELI ---
            measureTunnelHold(level, fp, rig, sculptor);
            measureSculptorRegionHold(level, fp, rig, sculptor);
            // --- KORUMA (sinav): hasar engeli, dusme muafiyeti, cooldown, iptaller ---
            measureGuard(level, fp, rig, sculptor);
            // The rig is cleared only when every step returns normally; after an exception the
            // blocks stay for inspection.
            clearRig(level, rig);
        } catch (Throwable t) {
            // Only the exception text is logged here, unlike the full stack trace in
            // onServerStarted.
            LOGGER.warn("[MorphSCU] olcum hatasi: {}", t.toString());
        } finally {
            try {
                // The four cleanup calls share one try, so if one throws, the ones after it are
                // skipped; discarding the fake player comes last.
                SculptorGeomancy.clear(fp);
                MorphManager.clearPlayer(fp.m_20148_());
                clearMorph(fp);
                fp.m_146870_();
            } catch (Throwable ignored) {}
        }
    }

    /** Tunel yetenegini girdi yolu uzerinden baslatip kazilan blok sayisini olcer. */
    private static void measureTunnelDig(ServerLevel level, FakePlayer fp, BlockPos rig,
                                         EntityType<?> sculptor, String label, float pitch) {
        // Each measurement keeps its own try so that a failure here is logged and the following
        // rounds still run.
        try {
            reset(fp, level, rig, sculptor);
            digRig(level, rig);                                   // rig ici kati, oyuncu hucresi bos
            // Puts the player's feet in the one air cell digRig leaves, seven above the rig floor,
            // so every cell around it is solid and any dig shows up as a drop in the solid count.
            fp.m_6034_(rig.m_123341_() + 0.5, rig.m_123342_() + 7.0, rig.m_123343_() + 0.5);
            // The current and previous-tick pitch are both set, so the look vector and the
            // interpolated rotation agree on the same angle.
            fp.m_146926_(pitch);
            fp.f_19860_ = pitch;
            SculptorGeomancy.tick(fp);
            // Baselines taken before the ability starts; the log reports each after-minus-before
            // difference.
            int solidBefore = solidBlocks(level, rig, 7);
            int swapsBefore = blockSwappers(level, fp);
            // The gate's override call count is read before and after, so the log shows only the
            // calls made during this run.
            int overrideBefore = MowzieGauntletGate.overrideCalls();
            // yetenegin bitisini izlemeye basla
            MowzieAbilityEndTrace.arm();
            String beforeUse = MorphUseItemAccess.describe(fp);
            // girdi yolu uzerinden baslat
            boolean started = false;
            try {
                // true presses the use input. The matching false call at the end releases it, so
                // the next round starts without a held input.
                MorphCommonEventHandler.onSculptorUseInput(fp, true);
                started = SculptorGeomancy.activeAbility(fp) != null;
            } catch (Throwable t) {
                LOGGER.warn("[MorphSCU] TUNEL girdi yolu hatasi: {}", t.toString());
            }
            String active = String.valueOf(SculptorGeomancy.activeAbility(fp));
            LOGGER.info("[MorphSCU] {} KULLANIM: once={} sonra={} basladi=EVET? {} neden={}",
                    label, beforeUse, MorphUseItemAccess.describe(fp), started,
                    MowzieAbilityBridge.lastActivateReason());
            // 60 tick boyunca bakis yonunde ilerle; kullanim her tick vanilla tarafindan silinir
            Vec3 look = fp.m_20154_();
            // Counts the ticks on which the player still reports using an item after the geomancy
            // tick; the log shows it out of 60.
            int survived = 0;
            for (int i = 0; i < 60; i++) {
                fp.m_5810_();
                // Speed is set to 0.2 per tick along the look, but the position is moved by 0.15
                // per tick. At pitch 85 the look's y part is about -0.996, so 60 ticks bring the
                // player down about 60 × 0.15 × 0.996 ≈ 9 blocks.
                fp.m_20256_(look.m_82490_(0.2));
                fp.m_6034_(fp.m_20185_() + look.f_82479_ * 0.15,
                           fp.m_20186_() + look.f_82480_ * 0.15,
                           fp.m_20189_() + look.f_82481_ * 0.15);
                // Order per tick: the geomancy tick, then the use-state sample, then the ability
                // capability tick, so the sample shows the state between the two.
                SculptorGeomancy.tick(fp);
                if (fp.m_6117_()) survived++;
                MowzieAbilityBridge.tickCapability(fp);
                // Only the first four ticks are logged in detail, to keep the log short.
                if (i < 4) LOGGER.info("[MorphSCU] {} tick {}: {}",
                        label, i + 1, tunnelState(fp));
            }
            LOGGER.info("[MorphSCU] {} VANILLA-SILME SONRASI: ayakta={}/60 kullaniyor={} | silmeEngeli={} (mixin yoksa 'yedek' tazeleme tutuyor)",
                    label, survived, fp.m_6117_(),
                    MorphUseItemAccess.wipeGuardApplied() ? "mixin" : "yedek");
            // bitis izlemeyi kapat
            MowzieAbilityEndTrace.disarm();
            // A second count after the loop; KAZILAN is max(0, before − after), so blocks placed
            // during the run cannot make it negative.
            int solidAfter = solidBlocks(level, rig, 7);
            int swapsAfter = blockSwappers(level, fp);
            LOGGER.info("[MorphSCU] {} KAZMA: elBos={} basladi={} aktifSINIF={} | kati blok {} -> {} | KAZILAN={} | blokDegistirici {} -> {} | ilkDegistirici={} | eldivenEsya={} | MIXIN cagri={} (0 ise mixin uygulanmadi) | (beklenen: basladi=EVET, degistirici>0)",
                    label, SculptorGeomancy.handsEmpty(fp) ? "EVET" : "HAYIR",
                    started ? "EVET" : "HAYIR", active,
                    solidBefore, solidAfter, Math.max(0, solidBefore - solidAfter),
                    swapsBefore, swapsAfter, firstSwapper(level),
                    MowzieAbilityBridge.earthrendGauntlet() == null ? "YOK" : "var",
                    MowzieGauntletGate.overrideCalls() - overrideBefore);
            // Temizlik: tutusu birak
            try { MorphCommonEventHandler.onSculptorUseInput(fp, false); }
            catch (Throwable ignored) {}
            // Stops the tunnel ability even if it is still running, so it cannot keep digging into
            // the next round's rig.
            MowzieAbilityBridge.deactivate(fp, SculptorGeomancy.abilityField("tunnel"));
            // digRig filled y 0 to 10 and buildGround sets the floor at 0 and air from 1 to 10, so
            // this returns the rig to its normal empty state.
            buildGround(level, rig);                              // rig onarimi
            SculptorGeomancy.clear(fp);
        } catch (Throwable t) {
            LOGGER.warn("[MorphSCU] TUNEL KAZMA olculemedi: {}", t.toString());
        }
    }

    /**
     * Gercek bir blok degistiriciyi (EntityBlockSwapper) uc modda calistirir:
     * kontrol, tutma acik ve tutma birakilmis.
     */
    private static void measureTunnelHold(ServerLevel level, FakePlayer fp, BlockPos rig,
                                          EntityType<?> sculptor) {
        // The three swapper cycles run on the same cell one after another; each cycle refills the
        // cell first, so one result does not feed into the next.
        try {
            reset(fp, level, rig, sculptor);
            SculptorGeomancy.tick(fp);
            // Target is one block above the floor and two east of the origin, inside the 13×13
            // area that buildGround clears.
            BlockPos target = rig.m_7918_(2, 1, 0);
            boolean controlRestored = swapperCycle(level, fp, target, 0, 60);
            // swapperCycle returns true when the block came back, so it is negated here: held open
            // means the cell stayed air.
            boolean heldOpen = !swapperCycle(level, fp, target, 1, 60);
            boolean healed = swapperCycle(level, fp, target, 2, 60);
            LOGGER.info("[MorphSCU] TUNEL TUTMA: kontrol(blok geri geldi)={} | TUTMA ACIK(blok havada kaldi)={} | tutma birakildi(blok geri geldi)={} | ayar={} | kalan tutma kaydi={}",
                    controlRestored, heldOpen, healed,
                    MorphTunnelHold.enabled() ? "ACIK" : "KAPALI", MorphTunnelHold.describe(fp));
        } catch (Throwable t) {
            LOGGER.warn("[MorphSCU] TUNEL TUTMA olculemedi: {}", t.toString());
        }
    }

    /**
     * Bir blok degistirici dogurur ve verilen tick sayisi kadar elle ilerletir:
     *   mod 0 = tutma kapali (kontrol), mod 1 = tutma acik, mod 2 = acik tut
     *   birakilmis. true = blok geri geldi.
     */
    private static boolean swapperCycle(ServerLevel level, FakePlayer fp, BlockPos pos,
                                        int mode, int ticks) {
        // Any swapper still sitting at this cell from an earlier cycle is removed, so the loop
        // below ticks only the one spawned now.
        discardSwappersAt(level, pos);
        // hucreyi yeniden doldur
        level.m_7731_(pos, Blocks.f_50129_.m_49966_(), 2);
        if (mode == 1) {
            // Only mode 1 sets up the hold record before spawning. The log line then shows whether
            // the setting, sculptor check and record allow the hold at this position.
            MorphTunnelHold.tick(fp, true);    // mod acik: tutmayi KURAR
            LOGGER.info("[MorphSCU] TUNEL TUTMA mod=1 hazirlik: ayar={} sculptor={} kayit={} tutuyor={}",
                    MorphTunnelHold.enabled() ? "ACIK" : "KAPALI",
                    SculptorGeomancy.isSculptor(fp),
                    MorphTunnelHold.describe(fp), MorphTunnelHold.holds(level, pos));
        } else {
            // Modes 0 and 2 both clear the hold record before spawning.
            MorphTunnelHold.clear(fp); // tutma kaydini sil
        }
        boolean spawned = spawnSwapper(level, pos);
        // In mode 2 the record is cleared a second time after the swapper exists.
        if (mode == 2) {
            MorphTunnelHold.clear(fp); // swapper dogduktan sonra tutmayi birak
        }
        // If spawning failed there is nothing to tick, and the result is just whether the freshly
        // placed fill block is still there, normally true.
        if (!spawned) return level.m_8055_(pos).m_60713_(Blocks.f_50129_);
        int alive = 0;
        int lastTickCount = -1;
        boolean lastCanRestore = false;
        // Each pass raises the swapper's age counter before calling its tick, which stands in for
        // the world tick that does not run during the probe.
        for (int i = 0; i < ticks; i++) {
            boolean any = false;
            for (net.minecraft.world.entity.Entity e : swappersAt(level, pos)) {
                try {
                    e.f_19797_++;
                    e.m_8119_();
                    any = true;
                    lastTickCount = e.f_19797_;
                    lastCanRestore = canRestoreBlock(e);
                } catch (Throwable ignored) {}
            }
            // alive counts the passes on which at least one swapper at the cell was still found;
            // lastTickCount and lastCanRestore keep the values from the last swapper ticked.
            if (any) alive++;
        }
        boolean airNow = level.m_8055_(pos).m_60795_();
        LOGGER.info("[MorphSCU] TUNEL TUTMA [{}] mod={} yasayanSwapperTick={} tickCount={} canRestoreBlock={} blokHavada={} -> {}",
                pos.m_123344_(), mode, alive, lastTickCount, lastCanRestore, airNow,
                airNow ? "ACIK KALDI" : "BLOK GERI GELDI");
        // Returns true when the cell is no longer air, meaning the swapper put the block back
        // within the given number of ticks.
        return !airNow;
    }

    // --- BOLGE TUTMA: Sculptor kaya yetenegi (EntityBlockSwapperSculptor) ---

    /**
     * Sculptor'un bolge swapper'ini oyuncu icinde ve disinda calistirir ve
     * {@code canRestoreBlock()} sonucunu iki durumda karsilastirir.
     */
    private static void measureSculptorRegionHold(ServerLevel level, FakePlayer fp,
                                                  BlockPos rig, EntityType<?> sculptor) {
        // Inside runs first, then outside. Each regionCycle does its own refill and reset, so the
        // first run leaves no state for the second.
        try {
            RegionResult inside = regionCycle(level, fp, rig, sculptor, true);
            RegionResult outside = regionCycle(level, fp, rig, sculptor, false);
            LOGGER.info("[MorphSCU] BOLGE TUTMA (EntityBlockSwapperSculptor / eldiven+kaya yolu): OYUNCU ICINDE -> blokHavada={} canRestore={} (mod kendi kurali={}) | OYUNCU DISINDA -> blokHavada={} canRestore={} (beklenen: geri geldi) | ayar={}/{}",
                    inside.air, inside.canRestore, inside.modOwnRule, outside.air, outside.canRestore,
                    MorphTunnelHold.enabled() ? "ACIK" : "KAPALI",
                    MorphTunnelHold.describe(fp, true));
        } catch (Throwable t) {
            LOGGER.warn("[MorphSCU] BOLGE TUTMA olculemedi: {}", t.toString());
        }
    }

    /**
     * Merkez etrafinda 9x9x6'lik dolu bir kutu kurar, bir Sculptor bolge swapper'i
     * dogurur, oyuncuyu icine ya da 40 blok disina koyar ve swapper'i 60 tick'e
     * kadar elle ilerletir.
     */
    private static RegionResult regionCycle(ServerLevel level, FakePlayer fp, BlockPos rig,
                                            EntityType<?> sculptor, boolean inside) {
        // The region centre is six blocks above the rig origin and three to the east, so the
        // filled box sits in the open space above the rig floor.
        BlockPos center = rig.m_7918_(3, 6, 0);
        // Old swappers within 12 blocks of the centre are discarded so the box starts with no
        // earlier swapper still changing it.
        discardSwappersNear(level, center, 12);
        // Fills a 9 × 9 footprint from one below to four above the centre, six layers: 9 × 9 × 6 =
        // 486 blocks.
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -4; dz <= 4; dz++)
                for (int dy = -1; dy <= 4; dy++)
                    level.m_7731_(center.m_7918_(dx, dy, dz),
                            Blocks.f_50129_.m_49966_(), 2);  // kutuyu doldur
        // If the swapper cannot be built, the result reports only whether the centre is still the
        // fill block, and both swapper flags are false.
        net.minecraft.world.entity.Entity swapper = spawnRegionSwapper(level, center);
        if (swapper == null)
            return new RegionResult(level.m_8055_(center)
                    .m_60713_(Blocks.f_50129_), false, false);
        // reset() runs after the swapper exists and before the hold is switched on, because
        // reset() clears the sculptor state that hold mode checks.
        reset(fp, level, rig, sculptor);
        MorphTunnelHold.tick(fp, true);        // mod acik
        // Inside puts the player at the swapper's own position; outside moves the player 40 blocks
        // east of it on the same level.
        if (inside) fp.m_6034_(swapper.m_20185_(), swapper.m_20186_(), swapper.m_20189_());
        else fp.m_6034_(swapper.m_20185_() + 40, swapper.m_20186_(), swapper.m_20189_());
        // Speed is zeroed so the player stays at the chosen position while the swapper is ticked.
        fp.m_20334_(0, 0, 0);
        int duration = 5;                      // spawnRegionSwapper'a verilen sure
        int tickCount = -1;
        boolean canRestore = false;
        // The loop ends early once the swapper is removed; tickCount and canRestore then keep the
        // values from its last tick.
        for (int i = 0; i < 60 && !swapper.m_213877_(); i++) {
            try {
                swapper.f_19797_++;
                swapper.m_8119_();
                tickCount = swapper.f_19797_;
                canRestore = canRestoreBlock(swapper);
            } catch (Throwable ignored) {}
            // When outside, the hold record is cleared after every swapper tick, so a hold set up
            // inside the tick cannot last into the next one.
            if (!inside) MorphTunnelHold.clear(fp);  // disaridayken tutmayi her tick kaldir
        }
        // True once the swapper's age is past the 5-tick duration it was built with. Example: a
        // swapper ticked 60 times reads 60 > 5.
        boolean modOwnRule = tickCount > duration;
        boolean air = level.m_8055_(center).m_60795_();
        // The box size logged is the swapper's bounding box width and height cut to whole numbers,
        // showing the region it covers.
        LOGGER.info("[MorphSCU] BOLGE TURU (icinde={}): tickCount={} canRestore={} modKendiKurali={} merkezBlok={} kutuBoyu={}x{}",
                inside, tickCount, canRestore, modOwnRule,
                air ? "HAVA" : level.m_8055_(center).m_60734_().m_49954_().getString(),
                (int) swapper.m_20191_().m_82362_(), (int) swapper.m_20191_().m_82376_());
        return new RegionResult(air, canRestore, modOwnRule);
    }

    /** Sculptor'un kendi bolge blok degistiricisini yansitma ile dogurur. */
    private static net.minecraft.world.entity.Entity spawnRegionSwapper(ServerLevel level,
                                                                        BlockPos center) {
        // The nested sculptor swapper class is loaded by name, so this mod does not need it at
        // compile time; if the class is missing, the catch below returns null.
        try {
            Class<?> cls = Class.forName(
                    "com.bobmowzie.mowziesmobs.server.entity.effects"
                    + ".EntityBlockSwapper$EntityBlockSwapperSculptor");
            EntityType<?> baseType = ForgeRegistries.ENTITY_TYPES.getValue(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                            "mowziesmobs", "block_swapper"));
            // The nested swapper is built with the base block_swapper entity type; if that type is
            // not registered, nothing is built.
            if (baseType == null) return null;
            java.lang.reflect.Constructor<?> ctor = cls.getConstructor(
                    EntityType.class, Level.class, BlockPos.class,
                    net.minecraft.world.level.block.state.BlockState.class,
                    int.class, boolean.class, boolean.class);
            // Arguments: base type, level, centre, air as the block to put in place, duration 5
            // (the same number regionCycle compares against), then two false flags.
            Object swapper = ctor.newInstance(baseType, level, center,
                    Blocks.f_50016_.m_49966_(), 5, false, false);
            level.m_7967_((net.minecraft.world.entity.Entity) swapper);
            return (net.minecraft.world.entity.Entity) swapper;
        } catch (Throwable t) {
            LOGGER.warn("[MorphSCU] bolge swapper dogurulamadi: {}", t.toString());
            return null;
        }
    }

    /**
     * Matches by class-name fragment, so both the plain swapper and the sculptor subclass count;
     * the distance is measured between block positions.
     */
    private static void discardSwappersNear(ServerLevel level, BlockPos center, int radius) {
        try {
            for (net.minecraft.world.entity.Entity e : level.m_8583_()) {
                if (e.getClass().getName().contains("BlockSwapper")
                        && e.m_20183_().m_123333_(center) <= radius)
                    e.m_146870_();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * getDeclaredMethod looks only at the swapper's own runtime class, not its superclasses. A
     * missing method or any failure returns false, so false can also mean "not measured".
     */
    private static boolean canRestoreBlock(net.minecraft.world.entity.Entity swapper) {
        try {
            java.lang.reflect.Method m = swapper.getClass().getDeclaredMethod("canRestoreBlock");
            m.setAccessible(true);
            return (boolean) m.invoke(swapper);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Bir bolge turunun sonucu. */
    private record RegionResult(boolean air, boolean canRestore, boolean modOwnRule) {}

    /** Mowzie'nin swapBlock yoluyla hucreye hava koyan bir blok degistirici dogurur. */
    private static boolean spawnSwapper(ServerLevel level, BlockPos pos) {
        // Calls the static swapBlock factory with air and duration 15. It returns true only if the
        // call did not throw; it does not confirm that an entity exists, which is why swapperCycle
        // then looks for one.
        try {
            Class<?> cls = Class.forName("com.bobmowzie.mowziesmobs.server.entity.effects.EntityBlockSwapper");
            java.lang.reflect.Method m = cls.getMethod("swapBlock",
                    Level.class, BlockPos.class,
                    net.minecraft.world.level.block.state.BlockState.class,
                    int.class, boolean.class, boolean.class);
            m.invoke(null, level, pos,
                    Blocks.f_50016_.m_49966_(), 15, false, false);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[MorphSCU] swapper dogurulamadi: {}", t.toString());
            return false;
        }
    }

    /**
     * A swapper counts only when its block position equals pos exactly; entities in neighbouring
     * cells are ignored.
     */
    private static java.util.List<net.minecraft.world.entity.Entity> swappersAt(ServerLevel level, BlockPos pos) {
        java.util.List<net.minecraft.world.entity.Entity> out = new java.util.ArrayList<>(1);
        try {
            for (net.minecraft.world.entity.Entity e : level.m_8583_())
                if (e.getClass().getName().contains("BlockSwapper") && e.m_20183_().equals(pos))
                    out.add(e);
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Each discard has its own try, so one failing entity does not stop the others from being
     * removed.
     */
    private static void discardSwappersAt(ServerLevel level, BlockPos pos) {
        for (net.minecraft.world.entity.Entity e : swappersAt(level, pos))
            try { e.m_146870_(); } catch (Throwable ignored) {}
    }

    /** Rigin icini tamamen doldurur; yalnizca oyuncunun duracagi hucre bos kalir. */
    private static void digRig(ServerLevel level, BlockPos rig) {
        // The box covers 13 × 13 columns and 11 layers from the floor up, 1859 cells, of which
        // 1858 get the fill block and one stays air.
        for (int dx = -6; dx <= 6; dx++)
            for (int dz = -6; dz <= 6; dz++)
                for (int dy = 0; dy <= 10; dy++) {
                    // The one cell left open is the centre column at height 7, where
                    // measureTunnelDig stands the player.
                    boolean self = dx == 0 && dz == 0 && dy == 7;
                    level.m_7731_(rig.m_7918_(dx, dy, dz),
                            self ? Blocks.f_50016_.m_49966_() : Blocks.f_50129_.m_49966_(), 2);
                }
    }

    /** Dunyadaki blok degistirici sayisi. */
    private static int blockSwappers(ServerLevel level, FakePlayer fp) {
        // Counts every swapper loaded anywhere in the level, not only near the player, so swappers
        // elsewhere also change both counts.
        try {
        int count = 0;
        for (net.minecraft.world.entity.Entity e : level.m_8583_()) {
            if (e.getClass().getName().contains("BlockSwapper")) count++;
        }
        return count;
        } catch (Throwable ignored) { return 0; }
    }

    /**
     * Describes the first swapper found as class name, block position and alive flag, or "--" when
     * there is none; used only in the dig log line.
     */
    private static String firstSwapper(ServerLevel level) {
        try {
            for (net.minecraft.world.entity.Entity e : level.m_8583_())
                if (e.getClass().getName().contains("BlockSwapper"))
                    return e.getClass().getSimpleName() + "@" + e.m_20183_() + " yasam=" + e.m_6084_();
        } catch (Throwable ignored) {}
        return "--";
    }

    /** Rig cevresindeki hava olmayan blok sayisi. */
    private static int solidBlocks(ServerLevel level, BlockPos rig, int radius) {
        // Examines (2r + 1)² columns over 11 layers. With r = 7 that is 15 × 15 × 11 = 2475 cells,
        // one ring wider than the 13 × 13 rig, so terrain in that ring is counted too.
        int count = 0;
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++)
                for (int dy = 0; dy <= 10; dy++)
                    if (!level.m_8055_(rig.m_7918_(dx, dy, dz)).m_60795_()) count++;
        return count;
    }

    /** Yetenegi girdi olmadan dogrudan baslatmayi dener. */
    private static void measureDirectGate(FakePlayer fp, BlockPos rig, EntityType<?> sculptor,
                                          ServerLevel level, String label, String which) {
        // Looks down at pitch 72 and ticks once, so the player is in the same state as in the
        // event-driven rounds before the ability is started directly.
        try {
            reset(fp, level, rig, sculptor);
            fp.m_146926_(72f);
            fp.f_19860_ = 72f;
            SculptorGeomancy.tick(fp);
            boolean handsEmpty = SculptorGeomancy.handsEmpty(fp);
            // Goes straight to the bridge with no input event. The log pairs the result with
            // handsEmpty so the gate's decision can be checked against the hand state.
            boolean started = MowzieAbilityBridge.activate(fp, SculptorGeomancy.abilityField(which));
            LOGGER.info("[MorphSCU] KAPI {}: elBos={} basladi={} | aktifSINIF={}",
                    label, handsEmpty ? "EVET" : "HAYIR", started ? "EVET" : "HAYIR",
                    SculptorGeomancy.activeAbility(fp));
            // Stopped again at once so an ability that did start does not carry into the next gate
            // round.
            MowzieAbilityBridge.deactivate(fp, SculptorGeomancy.abilityField(which));
        } catch (Throwable t) {
            LOGGER.warn("[MorphSCU] KAPI {} olculemedi: {}", label, t.toString());
        }
    }

    private static void measureAbility(ServerLevel level, FakePlayer fp, BlockPos rig,
                                       EntityType<?> sculptor, String label, String which, String needle) {
        // The "which" key chooses the input that is posted, and the needle is used only for
        // counting entities before and after.
        try {
            reset(fp, level, rig, sculptor);
            SculptorGeomancy.tick(fp);                             // ifadeyi otur
            // Baseline list of nearby matching entities taken before the input, for comparison
            // with the list taken after ten ticks.
            java.util.List<net.minecraft.world.entity.Entity> before = geomancyEntities(level, fp, needle);
            net.minecraft.world.entity.Entity attackTarget = null;
            switch (which) {
                case "boulder":
                    // asagi bak ve ayak altindaki bloga sag tikla
                    fp.m_146926_(72f);
                    fp.f_19860_ = 72f;
                    // Right-clicks the top face of the block under the player's feet, with the hit
                    // point at that block's centre and the inside flag false.
                    BlockPos below = fp.m_20183_().m_7495_();
                    BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(below),
                            Direction.UP, below, false);
                    MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity
                            .player.PlayerInteractEvent.RightClickBlock(
                            fp, net.minecraft.world.InteractionHand.MAIN_HAND, below, hit));
                    break;
                // Tunnel uses the empty-air right-click event, so no block or entity is targeted.
                case "tunnel":
                    MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity
                            .player.PlayerInteractEvent.RightClickEmpty(
                            fp, net.minecraft.world.InteractionHand.MAIN_HAND));
                    break;
                case "hit":
                    // hedef varlik dogur ve saldiri olayi at
                    attackTarget = EntityType.f_20501_.m_20615_(level);
                    if (attackTarget != null) {
                        attackTarget.m_6034_(fp.m_20185_() + 1.5, fp.m_20186_(), fp.m_20189_());
                        level.m_7967_(attackTarget);
                        MinecraftForge.EVENT_BUS.post(
                                new net.minecraftforge.event.entity.player.AttackEntityEvent(fp, attackTarget));
                    }
                    break;
                // Any other key, in practice "pillar", posts a jump event; report sets no shift
                // state for it, unlike step 5 of measureGuard.
                default:
                    MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity
                            .living.LivingEvent.LivingJumpEvent(fp)); // shift + ziplama
                    break;
            }
            // The active ability is read right after the event, before any ticks, so "started"
            // shows whether the event alone started it.
            String active = String.valueOf(SculptorGeomancy.activeAbility(fp));
            boolean started = SculptorGeomancy.activeAbility(fp) != null;
            // Ten capability ticks let the ability spawn its entities before the second count.
            for (int i = 0; i < 10; i++) MowzieAbilityBridge.tickCapability(fp);
            java.util.List<net.minecraft.world.entity.Entity> after = geomancyEntities(level, fp, needle);
            String stillActive = String.valueOf(SculptorGeomancy.activeAbility(fp));
            LOGGER.info("[MorphSCU] YETENEK {}: olayYoluyla basladi={} | aktifSINIF={} | varlik once={} sonra={} ({}) | tick sonrasi aktif={} | tickYolu={}",
                    label, started ? "EVET" : "HAYIR", active, before.size(), after.size(), needle, stillActive,
                    MowzieAbilityBridge.abilityTickAvailable() ? "var" : "YOK");
            // Every entity in the after list is discarded, including ones that were already there
            // before, so later rounds start without them.
            after.forEach(net.minecraft.world.entity.Entity::m_146870_);
            if (attackTarget != null) attackTarget.m_146870_();
        } catch (Throwable t) {
            LOGGER.warn("[MorphSCU] YETENEK {} olculemedi: {}", label, t.toString());
        }
    }

    /**
     * KORUMA (sinav) sisteminin olcumu:
     * <ol>
     *   <li>Basladi mi, sutun bulundu mu ve 400 tick boyunca yukseliyor mu</li>
     *   <li>Mermi hasari iptal ediliyor mu, sinav suruyor mu</li>
     *   <li>Dogrudan hasar sinavi bitiriyor mu, cooldown basliyor mu</li>
     *   <li>Asagi inince sinav bitiyor mu, dusus hasari iptal ediliyor mu</li>
     *   <li>Shift + ziplama hangi yetenegi baslatiyor</li>
     * </ol>
     */
    private static void measureGuard(ServerLevel level, FakePlayer fp, BlockPos rig, EntityType<?> sculptor) {
        try {
            // Cooldown length from the config, at least 1 and 60 when unavailable; used only to
            // print the expected value next to the measured one.
            int cooldownSeconds = intConf(Config.SCULPTOR_GUARD_COOLDOWN_SECONDS, 60);
            // 1) BASLAMA + SUTUN TESPITI
            reset(fp, level, rig, sculptor);
            SculptorGeomancy.tick(fp);
            // The caster is passed to the guard start below; a null caster is passed as is if
            // spawning failed.
            LivingEntity testCaster = spawnTestCaster(level, rig);
            SculptorGeomancy.debugStartGuard(fp, testCaster);
            boolean trialStarted = SculptorGeomancy.isGuarded(fp);
            // h0 is the pillar height at the start; baseY is the trial's base height, and NaN
            // means the trial does not have one.
            net.minecraft.world.entity.Entity pillar = mainPillar(level, fp);
            String pillarType = pillar == null ? "yok" : pillar.m_6095_().toString();
            float h0 = MowzieAbilityBridge.pillarHeight(pillar);
            double y0 = fp.m_20186_();
            double baseY = SculptorGeomancy.debugBaseY(fp);
            float h1 = h0;
            boolean aliveAtTop = true;
            int deathTimeAtTop = -1;
            // Sutunu elle ilerlet, oyuncuyu olculen yukseklige tasi;
            // 320. ve 400. tickte sutunun ayakta olup olmadigini kaydet.
            net.minecraft.world.entity.Entity pillarRef = mainPillar(level, fp);
            for (int i = 0; i < 400; i++) {
                if (pillarRef != null && !pillarRef.m_213877_()) {
                    try { pillarRef.m_8119_(); }
                    catch (Throwable t) { LOGGER.warn("[MorphSCU] sutun tick istisnasi: {}", t.toString()); }
                }
                net.minecraft.world.entity.Entity p = mainPillar(level, fp);
                if (i < 5) LOGGER.info("[MorphSCU] SINAV tick {}: {} | casterDurumu={}",
                        i + 1, MowzieAbilityBridge.debugPillarState(p), casterState(testCaster));
                // Height per tick: the trial's own measured height when it is not NaN, otherwise
                // the previous value, then raised to the pillar's height if larger. Example:
                // measured 12.0 and pillar 12.5 give 12.5.
                double measured = SculptorGeomancy.debugTrialHeight(fp);
                if (!Double.isNaN(measured)) {
                    h1 = (float) measured;
                }
                if (p != null) {
                    h1 = Math.max(h1, MowzieAbilityBridge.pillarHeight(p));
                }
                // The player is kept standing at baseY + h1, as if riding the top of the pillar;
                // without a base height the player is not moved.
                if (!Double.isNaN(baseY)) {
                    fp.m_6034_(fp.m_20185_(), baseY + h1, fp.m_20189_());
                }
                SculptorGeomancy.tick(fp);
                // Indexes 319 and 399 are ticks 320 and 400. aliveAtTop stays true only if the
                // pillar is present, not removed and alive at both checks, and deathTimeAtTop
                // keeps the later reading.
                if (i == 319 || i == 399) {
                    boolean alive = pillarRef != null
                            && !pillarRef.m_213877_()
                            && pillarRef.m_6084_();
                    aliveAtTop = aliveAtTop && alive;
                    deathTimeAtTop = pillarDeathTime(pillarRef);
                    LOGGER.info("[MorphSCU] SINAV TEPE {}: sutunAyakta={} olumSayaci={} yukseklik={} | parkur={}",
                            i + 1, alive, deathTimeAtTop,
                            MowzieAbilityBridge.pillarHeight(pillarRef),
                            SculptorGeomancy.parkurOzet(fp));
                }
            }
            LOGGER.info("[MorphSCU] SINAV: basladi={} | sutun={} | yukseklik {} -> {} blok "
                            + "(400 tick) | oyuncuY {} -> {} | sutunTepedeAyakta={} (beklenen true: eski hatada sayac 300 tick'te dolup sutun patliyordu) | parkur={} | {} "
                            + "| bitisSebebi={} (beklenen: basladi=true, sutun=pillar_sculptor, buyuyen ~60 blok, sinav VAR)",
                    trialStarted, pillarType, h0, h1, y0, fp.m_20186_(), aliveAtTop,
                    SculptorGeomancy.parkurOzet(fp),
                    SculptorGeomancy.debugTrialSummary(fp),
                    SculptorGeomancy.debugLastEndReason(fp));

            // 2) MERMI IPTALI
            Snowball snowball = new Snowball(level, fp);
            // A snowball owned by the fake player is used to build a projectile damage source of
            // 3.0. The event is only posted, so whether it is cancelled can be read afterwards
            // without the player taking damage.
            LivingHurtEvent proj = new LivingHurtEvent(fp,
                    fp.m_269291_().m_269390_(snowball, null), 3.0F);
            MinecraftForge.EVENT_BUS.post(proj);
            LOGGER.info("[MorphSCU] SINAV MERMI: mermi IPTAL={}"
                            + " | sinav suruyor={} (beklenen: true, true)",
                    proj.isCanceled(), SculptorGeomancy.isGuarded(fp));

            // 3) VURULMA: hasar iptal edilmemeli, sinav bitmeli, cooldown baslamali
            LivingHurtEvent hurt = new LivingHurtEvent(fp, fp.m_269291_().m_269333_(fp), 4.0F);
            MinecraftForge.EVENT_BUS.post(hurt);
            boolean endedByHurt = !SculptorGeomancy.isGuarded(fp);
            // The remaining cooldown is returned in milliseconds and cut to whole seconds.
            // Example: 59,999 ms is logged as 59.
            long cooldownLeft = MorphManager.getAbilityCooldownRemaining(fp.m_20148_(), "sculptor_guard") / 1000L;
            LOGGER.info("[MorphSCU] SINAV HASAR: hasar IPTAL={} (beklenen false) | sinav dustu={}"
                            + " | cooldown={} sn (beklenen ~{})",
                    hurt.isCanceled(), endedByHurt, cooldownLeft, cooldownSeconds);

            // 4) INIS: 6 blok asagi inince sinav bitmeli ve dusus hasari iptal edilmeli
            SculptorGeomancy.clear(fp);
            MorphManager.clearPlayer(fp.m_20148_());
            reset(fp, level, rig, sculptor);
            SculptorGeomancy.tick(fp);
            // The guard is started with no caster for this part.
            SculptorGeomancy.debugStartGuard(fp);
            double topY = fp.m_20186_();
            // Moving the player 6 blocks below the start height, with the age raised by 2, lets
            // the next tick see both the drop and some elapsed time.
            fp.m_6034_(fp.m_20185_(), topY - 6.0, fp.m_20189_());
            fp.f_19797_ += 2;
            SculptorGeomancy.tick(fp);
            boolean endedByDescend = !SculptorGeomancy.isGuarded(fp);
            boolean grace = SculptorGeomancy.hasDescendGrace(fp);
            // Fall of 12 blocks with multiplier 1. The check is whether the landing exemption
            // cancels the event.
            LivingFallEvent fall = new LivingFallEvent(fp, 12.0F, 1.0F);
            MinecraftForge.EVENT_BUS.post(fall);
            LOGGER.info("[MorphSCU] INIS: 6 blok asagi inince bitme={} | dusus muafiyeti={}"
                            + " | dusus olayi IPTAL={} (beklenen: true, true, true)",
                    endedByDescend, grace, fall.isCanceled());
            SculptorGeomancy.clear(fp);
            MorphManager.clearPlayer(fp.m_20148_());

            // 5) SHIFT + ZIPLAMA -> SpawnPillarAbility
            reset(fp, level, rig, sculptor);
            SculptorGeomancy.tick(fp);
            // Shift is held only around the direct onJump call and released at once, so the next
            // reset starts with it off.
            fp.m_20260_(true);
            SculptorGeomancy.onJump(fp);
            String jumpAbility = String.valueOf(SculptorGeomancy.activeAbility(fp));
            fp.m_20260_(false);
            LOGGER.info("[MorphSCU] SHIFT+ZIPLAMA: aktif yetenek={}"
                    + " (beklenen: SpawnPillarAbility)", jumpAbility);
            // The test caster is discarded only when every step returns normally.
            if (testCaster != null) testCaster.m_146870_();
        } catch (Throwable t) {
            LOGGER.warn("[MorphSCU] koruma olcumu yapilamadi: {}", t.toString());
        }
    }

    /** Sinav icin rig yanina dunyaya eklenmis bir test caster'i dogurur. */
    private static LivingEntity spawnTestCaster(ServerLevel level, BlockPos rig) {
        try {
            // The same fixed vanilla type as the attack target in measureAbility, placed three
            // blocks south of the player's start cell.
            Mob caster = EntityType.f_20501_.m_20615_(level);
            if (caster == null) return null;
            caster.m_6034_(rig.m_123341_() + 0.5, rig.m_123342_() + 1.0,
                           rig.m_123343_() + 3.5);
            // Three boolean flags are set on the caster before it is added to the level; the
            // caster is returned so measureGuard can start the guard with it and discard it at the
            // end.
            caster.m_21557_(true);
            caster.m_20331_(true);
            caster.m_20225_(true);
            level.m_7967_(caster);
            return caster;
        } catch (Throwable t) {
            LOGGER.warn("[MorphSCU] olcum caster'i kurulamadi: {}", t.toString());
            return null;
        }
    }

    /** Oyuncunun 20 blok cevresindeki ilk sinav sutunu. */
    private static net.minecraft.world.entity.Entity mainPillar(ServerLevel level, FakePlayer fp) {
        // Uses the trial pillar type when the bridge provides one; otherwise any class whose name
        // contains "pillar". The first match within 20 blocks of the player's bounding box is
        // returned, or null.
        EntityType<?> wanted = MowzieAbilityBridge.trialPillarType();
        try {
            for (net.minecraft.world.entity.Entity e : level.m_6443_(net.minecraft.world.entity.Entity.class,
                    fp.m_20191_().m_82400_(20), candidate -> wanted != null
                            ? candidate.m_6095_() == wanted
                            : candidate.getClass().getName().toLowerCase(java.util.Locale.ROOT).contains("pillar")))
                return e;
        } catch (Throwable ignored) {}
        return null;
    }

    private static String casterState(LivingEntity caster) {
        // Returns "YOK" for a missing caster. The in-world flag looks up the caster's UUID in its
        // server level and reports true when the level is not a server level.
        if (caster == null) return "YOK";
        return caster.getClass().getSimpleName()
                + " yasam=" + caster.m_6084_()
                + " saglik=" + String.format(java.util.Locale.ROOT, "%.1f", caster.m_21223_())
                + " kaldirildi=" + caster.m_213877_()
                + " dunyada=" + (caster.m_9236_() instanceof ServerLevel sl
                        ? sl.m_8791_(caster.m_20148_()) != null : true);
    }

    /**
     * getMethod also finds public inherited methods. A null pillar, a missing method, a
     * non-Integer result or any failure all return -1.
     */
    private static int pillarDeathTime(net.minecraft.world.entity.Entity pillar) {
        if (pillar == null) return -1;
        try {
            java.lang.reflect.Method m = pillar.getClass().getMethod("getDeathTime");
            Object v = m.invoke(pillar);
            return v instanceof Integer i ? i : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Ticks whatever mainPillar finds at this moment, once; an exception is logged, not rethrown.
     */
    private static void tickPillar(ServerLevel level, FakePlayer fp) {
        net.minecraft.world.entity.Entity p = mainPillar(level, fp);
        if (p == null) return;
        try { p.m_8119_(); }
        catch (Throwable t) { LOGGER.warn("[MorphSCU] sutun tick istisnasi: {}", t.toString()); }
    }

    /** Her olcum turundan once oyuncuyu sifirlar ve morph'u yeniden kurar. */
    private static void reset(FakePlayer fp, ServerLevel level, BlockPos rig, EntityType<?> sculptor) {
        // Order matters: geomancy state and abilities are cleared before the morph is set again,
        // and effects are removed, so the next SculptorGeomancy.tick has to set everything up from
        // nothing.
        SculptorGeomancy.clear(fp);
        MowzieAbilityBridge.hardResetAbilities(fp);            // onceki turun yeteneklerini sifirla
        MorphManager.clearPlayer(fp.m_20148_());
        catchMorph(fp, sculptor);
        fp.m_21219_();
        fp.m_20260_(false);
        fp.m_6034_(rig.m_123341_() + 0.5, rig.m_123342_() + 1.0, rig.m_123343_() + 0.5);
        fp.m_20334_(0, 0, 0);
        // A fixed age of 1000 gives every round the same starting tick count; the landing test
        // then adds 2 to it.
        fp.f_19797_ = 1000;
        fp.m_6075_();
    }

    private static FakePlayer fakePlayer(ServerLevel level) {
        // A new random UUID per run gives the probe its own profile; if building the profile
        // fails, the default fake player of the level is used.
        try { return FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "MorphSculptorProbe")); }
        catch (Throwable ignored) { return FakePlayerFactory.getMinecraft(level); }
    }

    private static boolean effectPresent(FakePlayer fp) {
        net.minecraft.world.effect.MobEffect geo = MowzieAbilityBridge.geomancy();
        // False when the bridge cannot supply the geomancy effect, as well as when the player does
        // not have it.
        return geo != null && fp.m_21124_(geo) != null;
    }

    private static java.util.List<net.minecraft.world.entity.Entity> geomancyEntities(
            ServerLevel level, FakePlayer fp, String needle) {
        // An entity matches if its full class name contains "geomancy" or its simple class name
        // contains the needle. Both checks are lowercase, searched within 32 blocks of the player.
        String lower = needle.toLowerCase(java.util.Locale.ROOT);
        return level.m_6443_(net.minecraft.world.entity.Entity.class, fp.m_20191_().m_82400_(32),
                e -> e.getClass().getName().toLowerCase(java.util.Locale.ROOT).contains("geomancy")
                        || e.getClass().getSimpleName().toLowerCase(java.util.Locale.ROOT).contains(lower));
    }

    /**
     * Aktif yetenegin tunel ile ilgili alanlarini, goz hizasindaki blogu ve
     * bu blogun kazilabilir etiketini tek satirda ozetler.
     */
    private static String tunnelState(FakePlayer fp) {
        // Reads the tunnel fields by reflection. A field that is missing or unreadable shows as
        // "?" instead of ending the summary.
        Object ability = MowzieAbilityBridge.activeAbilityObject(fp);
        if (ability == null) return "aktifYetenek=YOK";
        StringBuilder sb = new StringBuilder("aktif=" + ability.getClass().getSimpleName());
        sb.append(" isUsing=").append(field(ability, "isUsing"));
        sb.append(" ticksInUse=").append(call(ability, "getTicksInUse"));
        sb.append(" underground=").append(field(ability, "underground"));
        sb.append(" timeAboveGround=").append(field(ability, "timeAboveGround"));
        sb.append(" timeUnderground=").append(field(ability, "timeUnderground"));
        sb.append(" whichHand=").append(field(ability, "whichHand"));
        sb.append(" justDug=").append(field(ability, "justDug"));
        // The block is sampled at half the player's height, so the log shows what the dig has
        // reached at body level.
        net.minecraft.core.BlockPos eye = net.minecraft.core.BlockPos.m_274561_(
                fp.m_20185_(), fp.m_20186_() + fp.m_20206_() / 2.0, fp.m_20189_());
        net.minecraft.world.level.block.state.BlockState st = fp.m_9236_().m_8055_(eye);
        // The tag is made from the mowziesmobs geomancy_tunnelable id; the log shows whether the
        // sampled block carries it.
        net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> tag =
                net.minecraft.tags.BlockTags.create(net.minecraft.resources.ResourceLocation
                        .fromNamespaceAndPath("mowziesmobs", "geomancy_tunnelable"));
        sb.append(" blok=").append(st.m_60734_());
        sb.append(" kazilabilirEtiket=").append(st.m_204336_(tag));
        sb.append(" mixinCagri=").append(MowzieGauntletGate.overrideCalls());
        sb.append(" lookY=").append(String.format(java.util.Locale.ROOT, "%.2f", fp.m_20154_().f_82480_));
        sb.append(" hiz=").append(String.format(java.util.Locale.ROOT, "%.2f", fp.m_20184_().m_82553_()));
        return sb.toString();
    }

    /**
     * Searches declared fields from the runtime class up through each superclass, so private
     * fields declared on a parent class are found too; "?" when none matches.
     */
    private static String field(Object target, String name) {
        try {
            Class<?> c = target.getClass();
            while (c != null) {
                try {
                    java.lang.reflect.Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return String.valueOf(f.get(target));
                } catch (NoSuchFieldException ignored) { c = c.getSuperclass(); }
            }
            return "?";
        } catch (Throwable t) { return "?"; }
    }

    /**
     * getMethod finds only public no-argument methods, including inherited ones; anything else
     * gives "?".
     */
    private static String call(Object target, String name) {
        try {
            java.lang.reflect.Method m = target.getClass().getMethod(name);
            return String.valueOf(m.invoke(target));
        } catch (Throwable t) { return "?"; }
    }

    /** Rig zeminini tek kat olarak yeniden kurar ve ustunu bosaltir. */
    private static void buildGround(ServerLevel level, BlockPos rig) {
        // The 13 × 13 area gets the fill block at floor level and air in the 10 layers above, the
        // same height range digRig fills.
        for (int dx = -6; dx <= 6; dx++)
            for (int dz = -6; dz <= 6; dz++) {
                level.m_7731_(rig.m_7918_(dx, 0, dz), Blocks.f_50129_.m_49966_(), 2);
                for (int dy = 1; dy <= 10; dy++)
                    level.m_7731_(rig.m_7918_(dx, dy, dz), Blocks.f_50016_.m_49966_(), 2);
            }
    }

    /** Rig alanini tamamen bosaltir. */
    private static void clearRig(ServerLevel level, BlockPos rig) {
        // Clears the floor too and goes two layers higher than buildGround, up to 12 above the
        // origin, leaving only air across the rig.
        for (int dx = -6; dx <= 6; dx++)
            for (int dz = -6; dz <= 6; dz++)
                for (int dy = 0; dy <= 12; dy++)
                    level.m_7731_(rig.m_7918_(dx, dy, dz),
                            Blocks.f_50016_.m_49966_(), 2);
    }

    // --- morph yardimcilari ---

    private static boolean catchMorph(FakePlayer fp, EntityType<?> type) {
        // Returns false when the player has no morph capability or setting the morph throws;
        // report logs this as the morph setup result.
        try {
            IMorphCapability cap = fp.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .orElse(null);
            if (cap == null) return false;
            cap.setCurrentMorph(type);
            return true;
        } catch (Throwable t) { return false; }
    }

    private static void clearMorph(FakePlayer fp) {
        try {
            IMorphCapability cap = fp.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .orElse(null);
            if (cap != null) cap.clearMorph();
        } catch (Throwable ignored) {}
    }

    private static int intConf(net.minecraftforge.common.ForgeConfigSpec.IntValue value, int fallback) {
        // The config value is raised to at least 1, so a configured 0 is read as 1; a null value
        // or a failing read gives the fallback.
        try { return value == null ? fallback : Math.max(1, value.get()); }
        catch (Throwable t) { return fallback; }
    }

    private static EntityType<?> entityType(String id) {
        try {
            // A malformed id yields null, which is checked before the registry lookup; any other
            // failure also returns null.
            net.minecraft.resources.ResourceLocation rl =
                    net.minecraft.resources.ResourceLocation.m_135820_(id);
            return rl == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(rl);
        } catch (Throwable t) { return null; }
    }
}
