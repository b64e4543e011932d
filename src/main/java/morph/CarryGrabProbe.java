/*
 * Runs a one-time check of the carry-grab rules when the server starts with debug enabled. It
 * picks the first registered entity type that MorphCommonEventHandler accepts as a claw grabber,
 * morphs a fake player into it on a small rig above the spawn point, and drives grabs, drops, hits
 * and ticks through the Forge event bus and the handler's entry points. Each step reads back
 * whether a grab is live from the carry slow factor, then logs the actual result beside the
 * expected one. The steps share the fake player, its tick counter and the carrier size kept in its
 * persistent data, so they must run in the order written.
 */
package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kavrama (gravity-gun) KURALLARININ olcumu: sunucu acilisinda (debug acikken) kurallari bir
 * sahte oyuncu uzerinde sinar ve her sonucu beklentiyle birlikte loglar.
 */
public final class CarryGrabProbe {

    /**
     * Every probe line is tagged [MorphGrab] so the results can be filtered out of the server log.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    private CarryGrabProbe() {}

    /**
     * Does nothing unless debugEnabled() returns true. Any Throwable from the probe is logged as a
     * warning rather than propagated out of the started-server event.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (!debugEnabled()) return;
        try {
            report(event.getServer().m_129783_());
        } catch (Throwable t) {
            LOGGER.warn("[MorphGrab] olcum basarisiz", t);
        }
    }

    /**
     * A JVM property named morphosof.carryGrabDebug takes priority when it is set at all: the
     * value "true" (any case) enables the probe, and any other value disables it even if the
     * config says true. Without the property the config value decides. Any failure, such as the
     * config not being readable yet, yields false.
     */
    private static boolean debugEnabled() {
        try {
            if (System.getProperty("morphosof.carryGrabDebug") != null) {
                return Boolean.getBoolean("morphosof.carryGrabDebug");
            }
            return Config.CARRY_GRAB_DEBUG.get();
        } catch (Throwable t) { return false; }
    }

    /**
     * Builds the setup and runs steps 0 through 10 in order. Each step inherits the held entities,
     * grace timer and tick counter left by the previous one, so reordering steps changes what each
     * one observes.
     */
    private static void report(ServerLevel level) {
        // Kavrayabilen ilk morph'u bul. Hicbiri yoksa olculecek bir sey yok.
        EntityType<?> grabber = firstGrabMorph();
        // Returns before touching the world when no registered type can grab, so no rig or fake
        // player state is created.
        if (grabber == null) {
            LOGGER.info("[MorphGrab] kavrayabilen morph yok (I&F ejderhasi / kel kartal / extraGrabMobs) — olcum yok.");
            return;
        }

        FakePlayer fp = FakePlayerFactory.getMinecraft(level);
        BlockPos p = level.m_220360_();
        // The rig is placed 48 blocks along X and Z from the spawn point. Its Y is the smaller of
        // spawn Y + 30 and that level bound minus 30; for example, spawn Y 64 with a bound of 320
        // gives min(94, 290) = 94.
        BlockPos rig = new BlockPos(p.m_123341_() + 48, Math.min(level.m_151558_() - 30, p.m_123342_() + 30), p.m_123343_() + 48);
        // Sets the rig block, then the six positions stacked above it, so the player always stands
        // on the same known column.
        level.m_7731_(rig, Blocks.f_50069_.m_49966_(), 2);
        for (int y = 1; y <= 6; y++) {
            level.m_7731_(rig.m_7918_(0, y, 0), Blocks.f_50016_.m_49966_(), 2);
        }

        LOGGER.info("[MorphGrab] === Kavrama (gravity gun) kurallari olcumu: morph={} ===",
                ForgeRegistries.ENTITY_TYPES.getKey(grabber));
        LOGGER.info("[MorphGrab] yapilandirma: carryGrabGraceTicks={} | carryHoldInHand={} | kapasite={}",
                intConf(Config.CARRY_GRAB_GRACE_TICKS, 10), boolConf(Config.CARRY_HOLD_IN_HAND, true),
                intConf(Config.CARRY_CAPACITY_BASE, 1));

        // Declared outside the try so the finally block can remove the main target even when a
        // later step throws.
        Mob target = null;
        try {
            // Centers the player on top of the rig block, zeroes its motion and empties both
            // hands, so step 1 is a bare-hand grab.
            fp.m_6034_(rig.m_123341_() + 0.5, rig.m_123342_() + 1.0, rig.m_123343_() + 0.5);
            fp.m_20256_(Vec3.f_82478_);
            fp.m_20260_(false);
            fp.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            fp.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
            // Later steps add the grace length plus 5 to this counter instead of running real
            // ticks. This is how they move past the grab window.
            fp.f_19797_ = 5000;   // baslangic tick sayaci

            // The morph is set first, and the carrier size is then copied from that type's default
            // dimensions; the log line reports both.
            setMorph(fp, grabber);
            setCarrierSize(fp, grabber);
            float[] self = MorphCommonEventHandler.carrierSize(fp);
            LOGGER.info("[MorphGrab] 0) morph ayarlandi: {} | cap={} | tasiyici olcusu={}x{}",
                    ForgeRegistries.ENTITY_TYPES.getKey(morphOf(fp)), capId(fp), fmt(self[0]), fmt(self[1]));

            // Olcum boyunca tasiyici BUYUK olsun: kurallar boyut kuralindan bagimsiz sinansin.
            // Boyut kurali 8'de ayrica olculuyor.
            fp.getPersistentData().m_128350_("morph_width", 3f);
            // Written after the step-0 log, so that line shows the morph's own size while every
            // later rule check runs with a 3x3 carrier.
            fp.getPersistentData().m_128350_("morph_height", 3f);
            fp.m_6210_();
            LOGGER.info("[MorphGrab] 0b) olcum icin tasiyici olcusu 3.00x3.00 yapildi (kurallar testi; gercek boyut kurali 8'de olculur)");

            // The target appears 1.2 blocks along +X, with its AI disabled and invulnerable, so it
            // cannot wander off or die during steps 1 to 6.
            target = spawnTarget(level, fp);
            if (target == null) {
                LOGGER.warn("[MorphGrab] olcum hedefi olusturulamadi.");
                return;
            }
            // The rotation fields are zeroed before the first grab, so step 6 measures position
            // from a fixed starting heading.
            fp.m_146922_(0f);
            fp.f_19859_ = 0f;

            // 1) Sag tik -> kavrar
            PlayerInteractEvent.EntityInteract press = new PlayerInteractEvent.EntityInteract(
                    fp, InteractionHand.MAIN_HAND, target);
            MinecraftForge.EVENT_BUS.post(press);
            EntityType<?> morphAfter = morphOf(fp);
            // A diagnostic line only: it records every input the grab decision may depend on, so a
            // failed step 1 can be traced to the morph, the hand contents, event cancellation or
            // the target's state.
            LOGGER.info("[MorphGrab] 1a) girdi: morph={} cap={} kavrayabilir={} anaEl={} hedef={} ({}x{}) | eventIptal={} spectator={} canli={} ayniDunya={}",
                    ForgeRegistries.ENTITY_TYPES.getKey(morphAfter), capId(fp), MorphCommonEventHandler.canClawGrab(morphAfter),
                    fp.m_21205_().m_41619_() ? "BOS" : fp.m_21205_().m_41720_(),
                    target.getClass().getSimpleName(), fmt(target.m_20205_()), fmt(target.m_20206_()),
                    press.isCanceled(), fp.m_5833_(), target.m_6084_(), target.m_9236_() == fp.m_9236_());
            // Grab state is read from the slow factor, so step 1 passes only if the handler
            // lowered it below 0.999.
            boolean grabbed1 = isHeld(fp);
            log("1) SAG TIK (bos el)", grabbed1, true, "canli pencede mi | carrySlow=" + slow(fp));

            // 2) Kavramadan hemen sonra birakma istegi pencere icinde yok sayilmali
            MorphCommonEventHandler.dropGrabbedMob(fp);
            boolean noDrop2 = isHeld(fp);
            log("2) kavramadan hemen sonra birakma istegi", noDrop2, true, "yetim penceresi icinde | carrySlow=" + slow(fp));

            // 3) Sol tik -> vurus, DUSURMEZ
            MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(fp, target));
            boolean noDrop3 = isHeld(fp);
            log("3) SOL TIK (vurus)", noDrop3, true, "elinde kalmali | carrySlow=" + slow(fp));

            // 4) Grace penceresi gecince sag tik -> birakir
            fp.f_19797_ += intConf(Config.CARRY_GRAB_GRACE_TICKS, 10) + 5;
            MorphCommonEventHandler.dropGrabbedMob(fp);
            boolean dropped4 = !isHeld(fp);
            log("4) pencere sonrasi SAG TIK", dropped4, true, "birakmali | carrySlow=" + slow(fp));

            // 5) Esya degisimi kavrayislari iptal etmeli
            relock(fp, target);
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(fp, InteractionHand.MAIN_HAND, target));
            boolean gripped5 = isHeld(fp);
            // The order matters: the clock passes the window first, then an item goes into the
            // main hand, then one grab tick runs. Only the item change should cause the release.
            fp.f_19797_ += intConf(Config.CARRY_GRAB_GRACE_TICKS, 10) + 5;
            fp.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42398_));   // esya degisti
            MorphCommonEventHandler.debugTickGrab(fp);   // kavrama tikini elle calistir
            boolean dropped5 = !isHeld(fp);
            log("5) esya degisimi (ana el)", dropped5, true, "kavradi=" + gripped5 + " birakmali | carrySlow=" + slow(fp));
            // Empties the hand again so the remaining grabs start bare-handed.
            fp.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);

            // 6) Gravity-gun poziyonu: hedef KARSIDA ve tutus goguste
            relock(fp, target);
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(fp, InteractionHand.MAIN_HAND, target));
            fp.f_19797_ += intConf(Config.CARRY_GRAB_GRACE_TICKS, 10) + 5;
            MorphCommonEventHandler.debugTickGrab(fp);   // kavrama tikini elle calistir
            // Uses only the horizontal part of the look vector. When the player faces almost
            // straight up or down (squared length below 1e-4), +Z is used instead, so normalizing
            // never divides by about zero.
            Vec3 facing = fp.m_20154_();
            Vec3 flat = new Vec3(facing.f_82479_, 0, facing.f_82481_);
            if (flat.m_82556_() < 1e-4) flat = new Vec3(0, 0, 1);
            flat = flat.m_82541_();
            Vec3 ahead = target.m_20182_().m_82546_(fp.m_20182_());
            // Projects the player-to-target offset onto that heading, giving the distance in
            // blocks along the facing. A target 1.2 blocks straight ahead gives 1.2, and anything
            // above 0.4 counts as in front.
            double dot = ahead.f_82479_ * flat.f_82479_ + ahead.f_82481_ * flat.f_82481_;
            double tCenter = target.m_20186_() + target.m_20206_() * 0.5;
            // With a 3-block-tall carrier standing at Y 95, the hand point is 95 + 1.65 = 96.65.
            double tHand = fp.m_20186_() + fp.m_20206_() * 0.55;   // gogus yuksekligi
            double dy = tCenter - tHand;
            boolean inFront = dot > 0.4;
            boolean inHand = boolConf(Config.CARRY_HOLD_IN_HAND, true);
            // In in-hand mode the target's mid-height must be within 1.2 blocks of the hand point.
            // Otherwise its mid-height must be below the player's feet. This step only logs and is
            // not routed through log().
            boolean chestOk = inHand ? Math.abs(dy) < 1.2 : tCenter < fp.m_20186_();
            LOGGER.info("[MorphGrab] 6) GRAVITY-GUN poziyonu: onde={} (ileri={}) | gogus hizasi={} (merkez-el farki={}) | tutusModu={} (beklenen: onde=true, hiza=true)",
                    inFront, fmt(dot), chestOk, fmt(dy), inHand ? "elde" : "govde-alti");

            // 7a) Menzil disindaki hedef kavranmaz
            MorphCommonEventHandler.dropGrabbedMob(fp);
            // The baseline range is read with nothing held, so 7b can compare against it.
            double grabRange = MorphCommonEventHandler.grabRange(fp);
            // Placed 6 blocks along +X, which the label assumes is beyond the base range.
            Mob far = spawnTargetAt(level, fp, 6.0, EntityType.f_20501_, true);
            if (far != null) {
                MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(fp, InteractionHand.MAIN_HAND, far));
                log("7a) MENZIL disi (6.0 blok > " + fmt(grabRange) + ")", isHeld(fp), false, "kavranmamali");
                far.m_146870_();
            }

            // 7b) Tasima sayisi menzili kisaltir
            List<Mob> stack = new ArrayList<>();
            // Each of the three targets is grabbed only after the clock passes the window.
            // Otherwise every click after the first would land inside the grace window of the
            // previous grab.
            for (int i = 0; i < 3; i++) {
                Mob m = spawnTargetAt(level, fp, 1.0, EntityType.f_20555_, true);
                if (m != null) {
                    fp.f_19797_ += intConf(Config.CARRY_GRAB_GRACE_TICKS, 10) + 5;
                    MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(fp, InteractionHand.MAIN_HAND, m));
                    stack.add(m);
                }
            }
            double reduced = MorphCommonEventHandler.grabRange(fp);
            boolean shrinks = reduced < grabRange;
            log("7b) tasima sayisi menzili kisaltir", shrinks, true,
                    "tasinan=" + stack.size() + " | menzil " + fmt(grabRange) + " -> " + fmt(reduced)
                            + " (taban alt siniri=" + fmt(Config.CARRY_GRAB_RANGE_MIN.get()) + ")");
            // The three-entity slow factor is saved here because these entities are removed next;
            // step 10 checks it.
            double slow3 = MorphCommonEventHandler.carrySlowFactor(fp.m_20148_());
            for (Mob m : stack) m.m_146870_();
            MorphCommonEventHandler.dropGrabbedMob(fp);
            fp.f_19797_ += intConf(Config.CARRY_GRAB_GRACE_TICKS, 10) + 5;

            // 8a) Boyut kurali: tasiyicidan buyuk canli kavranmaz
            float savedW = fp.getPersistentData().m_128457_("morph_width");
            float savedH = fp.getPersistentData().m_128457_("morph_height");
            fp.getPersistentData().m_128350_("morph_width", 0.6f);
            fp.getPersistentData().m_128350_("morph_height", 0.8f);
            Mob bigT = spawnTargetAt(level, fp, 1.5, EntityType.f_20518_, true);    // ravager ~1.95 x 2.2
            Mob tinyT = spawnTargetAt(level, fp, 1.5, EntityType.f_20555_, true);   // tavuk 0.4 x 0.7
            // Calls the size rule directly, without an event, to isolate it from range, capacity
            // and grace.
            boolean big = bigT != null && MorphCommonEventHandler.canCarrySize(fp, bigT);
            boolean tiny = tinyT != null && MorphCommonEventHandler.canCarrySize(fp, tinyT);
            // Passes only when the big target is rejected and the tiny one is accepted.
            log("8a) BOYUT kurali (tasiyici 0.60x0.80)", !big && tiny, true,
                    "ravager(1.95x2.20) kabul=" + big + " | tavuk(0.40x0.70) kabul=" + tiny);
            Mob bigZ = spawnTargetAt(level, fp, 1.5, EntityType.f_20501_, true);
            Mob bigC = spawnTargetAt(level, fp, 1.5, EntityType.f_20557_, true);
            Mob bigR = spawnTargetAt(level, fp, 1.5, EntityType.f_20518_, true);
            LOGGER.info("[MorphGrab] 8c) hedef olculeri: zombi={}x{} | inek={}x{} | ravager={}x{}",
                    fmt(bigZ == null ? 0 : bigZ.m_20205_()), fmt(bigZ == null ? 0 : bigZ.m_20206_()),
                    fmt(bigC == null ? 0 : bigC.m_20205_()), fmt(bigC == null ? 0 : bigC.m_20206_()),
                    fmt(bigR == null ? 0 : bigR.m_20205_()), fmt(bigR == null ? 0 : bigR.m_20206_()));
            int shown = 0;
            // Prints at most ten grab-capable types in registry order. After ten, the loop keeps
            // iterating but skips every entry. Each row overwrites the carrier size with that
            // type's dimensions.
            for (EntityType<?> et : ForgeRegistries.ENTITY_TYPES) {
                if (shown >= 10 || !MorphCommonEventHandler.canClawGrab(et)) continue;
                setCarrierSize(fp, et);
                float[] fs = MorphCommonEventHandler.carrierSize(fp);
                LOGGER.info("[MorphGrab] 8c) {} boyut={}x{} | zombi={} inek={} ravager={}",
                        String.format("%-30s", ForgeRegistries.ENTITY_TYPES.getKey(et)),
                        fmt(fs[0]), fmt(fs[1]), canCarry(fp, bigZ), canCarry(fp, bigC), canCarry(fp, bigR));
                shown++;
            }
            if (bigZ != null) bigZ.m_146870_();
            if (bigC != null) bigC.m_146870_();
            if (bigR != null) bigR.m_146870_();
            if (bigT != null) {
                // Restores 0.6x0.8, because the table loop above left the size of the last listed
                // type in place.
                fp.getPersistentData().m_128350_("morph_width", 0.6f);
                fp.getPersistentData().m_128350_("morph_height", 0.8f);
                fp.f_19797_ += intConf(Config.CARRY_GRAB_GRACE_TICKS, 10) + 5;
                MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(fp, InteractionHand.MAIN_HAND, bigT));
                log("8b) kendinden buyuk canliyi kavrama", isHeld(fp), false, "kavranmamali");
                bigT.m_146870_();
            }
            if (tinyT != null) tinyT.m_146870_();
            // Puts back the size saved before step 8a. Step 9 then sets 3x3 explicitly anyway.
            fp.getPersistentData().m_128350_("morph_width", savedW);
            fp.getPersistentData().m_128350_("morph_height", savedH);

            // 9) Sol tik carrying bir mob varken hasar verir, o ELDE KALIR
            // Tasiyiciyi yine buyuk yap.
            fp.getPersistentData().m_128350_("morph_width", 3f);
            fp.getPersistentData().m_128350_("morph_height", 3f);
            // The only target spawned without invulnerability, so a hit can lower its health.
            Mob victim = spawnTargetAt(level, fp, 1.0, EntityType.f_20557_, false);   // dokunulmaz degil: zarar gorebilir
            if (victim != null) {
                fp.f_19797_ += intConf(Config.CARRY_GRAB_GRACE_TICKS, 10) + 5;
                MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(fp, InteractionHand.MAIN_HAND, victim));
                // Advances past the grab's grace window again so the following hits count as
                // attacks.
                fp.f_19797_ += intConf(Config.CARRY_GRAB_GRACE_TICKS, 10) + 5;   // pencereyi gec
                boolean held = isHeld(fp);
                // Olcum icin canini doldur.
                victim.m_21153_(victim.m_21233_());
                float hpFull = victim.m_21223_();
                // Dokunulmazlik sayaclarini sifirla ki vurus yutulmasin.
                victim.f_19802_ = 0; victim.f_20916_ = 0;
                // The returned count is logged as the number of hits.
                int hitOnce = MorphCommonEventHandler.punchCarried(fp);
                float hpAfter = victim.m_21223_();
                // Health and hit counters are reset between the direct punch and the event-driven
                // attack, so each damage reading is independent.
                victim.m_21153_(victim.m_21233_());
                victim.f_19802_ = 0; victim.f_20916_ = 0;
                MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(fp, victim));
                float hpAfter2 = victim.m_21223_();
                // Passes only when the victim was held, both hits lowered its health, and it is
                // still held afterwards.
                log("9) SOL TIK hasari (elde kalir)", held && hpAfter < hpFull && hpAfter2 < victim.m_21233_() && isHeld(fp), true,
                        "hp " + fmt(hpFull) + " -> " + fmt(hpAfter) + " -> " + fmt(hpAfter2)
                                + " | isabet(hava)=" + hitOnce + " | beklenen hasar~" + fmt(Config.CARRY_PUNCH_DAMAGE.get()));
                victim.m_146870_();
                MorphCommonEventHandler.dropGrabbedMob(fp);
            }

            // 10) Yavaslama: taban altina inmez
            double floor = Config.CARRY_SLOW_FLOOR.get();
            // Uses the factor saved with three entities held; it must be below 1.0 but not under
            // the configured floor.
            log("10) yavaslama (taban " + fmt(floor) + ")", slow3 < 1.0 && slow3 >= floor, true,
                    "3 canli carrySlow=" + fmt(slow3) + " | 1 canli=" + slow(fp)
                            + " | canli basina ceza=" + fmt(Config.CARRY_SLOW_PER_ENTITY.get()));

            // Clean-up: releases everything, clears the morph and removes the size keys, so the
            // fake player carries no probe state afterwards.
            MorphCommonEventHandler.dropGrabbedMob(fp);
            clearMorph(fp);
            try {
                fp.getPersistentData().m_128473_("morph_width");
                fp.getPersistentData().m_128473_("morph_height");
            } catch (Throwable ignored) {}
        } catch (Throwable t) {
            // Only toString() is logged here, without a stack trace.
            LOGGER.warn("[MorphGrab] kurallar olculemedi: {}", t.toString());
        } finally {
            if (target != null) target.m_146870_();
        }
    }

    // --- yardimcilar ---

    /** Grace zamanlayicisini sifirla; bir sonraki kavrama yeniden sinanabilsin. */
    private static void relock(FakePlayer fp, Entity target) {
        // The target is not used. Failures are swallowed so a missing hook does not end the whole
        // probe.
        try { MorphCommonEventHandler.debugResetGrabGrace(fp.m_20148_()); } catch (Throwable ignored) {}
    }

    private static String slow(FakePlayer fp) {
        return fmt(MorphCommonEventHandler.carrySlowFactor(fp.m_20148_()));
    }

    /** Kavrama SEANSI canli mi — yavaslamadan okunur. */
    private static boolean isHeld(FakePlayer fp) {
        // A factor of 1.0 means nothing is carried. Any reduction below 0.999 counts as a live
        // grab session.
        return MorphCommonEventHandler.carrySlowFactor(fp.m_20148_()) < 0.999f;
    }

    private static void log(String name, boolean actual, boolean expected, String detail) {
        LOGGER.info("[MorphGrab] {}: sonuc={} (beklenen={}) | {}", name, actual ? "EVET" : "HAYIR",
                expected ? "EVET" : "HAYIR", detail);
    }

    /**
     * Returns null on any failure, including a type that cannot be created, and the caller checks
     * for that.
     */
    private static Mob spawnTarget(ServerLevel level, FakePlayer fp) {
        try {
            Mob m = EntityType.f_20501_.m_20615_(level);
            if (m == null) return null;
            m.m_6034_(fp.m_20185_() + 1.2, fp.m_20186_(), fp.m_20189_());
            m.m_21557_(true);          // yapay zekayi kapat
            m.m_20331_(true);          // dokunulmaz yap
            level.m_7967_(m);
            return m;
        } catch (Throwable t) { return null; }
    }

    /** Ayarlanmis boyutla bir hedefin tasinip tasinamadigi. */
    private static String canCarry(FakePlayer fp, Mob m) {
        // Prints "--" when the target failed to spawn, so table columns stay aligned.
        return m == null ? "--" : (MorphCommonEventHandler.canCarrySize(fp, m) ? "EVET" : "HAYIR");
    }

    /** Tasiyici olcusunu verilen morph'un olcusune esitle (yalnizca olcum). */
    private static void setCarrierSize(FakePlayer fp, EntityType<?> type) {
        // Copies the type's default width and height into the same keys the size rule reads.
        try {
            EntityDimensions d = type.m_20680_();
            fp.getPersistentData().m_128350_("morph_width", d.f_20377_);
            fp.getPersistentData().m_128350_("morph_height", d.f_20378_);
            fp.m_6210_();
        } catch (Throwable ignored) {}
    }

    /** Verilen uzaklikta ve tipte canli olustur (boyut/menzil olcumleri icin). */
    private static Mob spawnTargetAt(ServerLevel level, FakePlayer fp, double dist, EntityType<?> type, boolean invulnerable) {
        try {
            // A type that is not a Mob makes the cast throw, and this method then returns null.
            Mob m = (Mob) type.m_20615_(level);
            if (m == null) return null;
            m.m_6034_(fp.m_20185_() + dist, fp.m_20186_(), fp.m_20189_());
            m.m_21557_(true);
            m.m_20331_(invulnerable);
            level.m_7967_(m);
            return m;
        } catch (Throwable t) { return null; }
    }

    /** Kayittaki ilk kavrayabilen morph'u bul. */
    private static EntityType<?> firstGrabMorph() {
        // The first match in registry iteration order becomes the probe's morph.
        try {
            for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES) {
                if (MorphCommonEventHandler.canClawGrab(type)) return type;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** Sahte oyuncunun morph capability'si; yoksa capability'leri canlandirip yeniden dener. */
    private static IMorphCapability capOf(FakePlayer fp) {
        try {
            IMorphCapability cap = fp.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            // If the fake player has no capability, it revives capabilities once and retries; it
            // still yields null when the second lookup fails.
            if (cap == null) { fp.reviveCaps(); cap = fp.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null); }
            return cap;
        } catch (Throwable t) { return null; }
    }

    private static String capId(FakePlayer fp) {
        IMorphCapability c = capOf(fp);
        // An identity hash shows whether successive log lines refer to the same capability
        // instance.
        return c == null ? "YOK" : String.valueOf(System.identityHashCode(c));
    }

    private static EntityType<?> morphOf(FakePlayer fp) {
        IMorphCapability c = capOf(fp);
        return c == null ? null : c.getCurrentMorph();
    }

    private static void setMorph(FakePlayer fp, EntityType<?> type) {
        IMorphCapability c = capOf(fp);
        if (c != null) c.setCurrentMorph(type);
    }

    private static void clearMorph(FakePlayer fp) {
        IMorphCapability c = capOf(fp);
        if (c != null) c.clearMorph();
    }

    private static LivingEntity living(Entity e) { return (e instanceof LivingEntity l) ? l : null; }

    private static boolean boolConf(ForgeConfigSpec.BooleanValue v, boolean def) {
        try { return v == null ? def : v.get(); } catch (Throwable t) { return def; }
    }

    private static int intConf(ForgeConfigSpec.IntValue v, int def) {
        // Negative values clamp to 0, so -5 becomes 0. A null or unreadable entry falls back to
        // the given default.
        try { return v == null ? def : Math.max(0, v.get()); } catch (Throwable t) { return def; }
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator, so 1.5 always prints as "1.50".
     */
    private static String fmt(double v) { return String.format(Locale.ROOT, "%.2f", v); }
}
