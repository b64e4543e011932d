/*
 * Logs a one-time sound diagnostic when the server starts, but only if a system property or a
 * config flag turns it on. onServerStarted passes the server's level to report. report first logs
 * the step-sound audit and the list of types whose step sound equals their hurt or ambient sound.
 * It then dumps one row for each vanilla sample type and one for each modded living type that
 * resolves sounds, up to 60 of them. Each row and each collision check has its own catch, so a
 * failing type costs only its own line and the scan goes on. The helpers turn registry objects
 * into printable strings, with "-" for absent and "?" for unresolved.
 */
package morph;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ses zinciri için tek-seferlik registry taraması (sunucu başladığında).
 *
 * ÇIKTI:
 *   1) adım-sesi denetimi (MorphStepSounds.audit)
 *   2) adım/hasar çakışması — bir tür adım sesini kendi HASAR/ORTAM sesiyle paylaşıyor mu?
 *   3) tür satırları — vanilya temsilciler + kurulu modlu canlılar (ilk 60)
 *
 * Açmak için: Config SOUND_DEBUG = true veya -Dmorphosof.soundDebug=true.
 */
public class SoundDebugProbe {
    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    /** Tür-satırı taraması için vanilya referans türleri. */
    private static final EntityType<?>[] VANILLA_SAMPLES = {
        EntityType.f_20557_,
        EntityType.f_20555_,
        EntityType.f_20479_,
        EntityType.f_20501_,
        EntityType.f_20524_,
        EntityType.f_20460_,
        EntityType.f_217015_,
        EntityType.f_20558_,
        EntityType.f_20566_,
        EntityType.f_20549_,
        EntityType.f_20550_,
        EntityType.f_217014_,
        EntityType.f_20482_,
        EntityType.f_243976_,
        EntityType.f_20490_,
        EntityType.f_20457_,
        EntityType.f_20492_,
        EntityType.f_20509_,
        EntityType.f_20526_,
        EntityType.f_20453_,
    };

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // The flag is checked before the level is touched, so a disabled probe does no registry or
        // entity work.
        if (!debugEnabled()) return;
        try {
            // Any throwable from the scan, including errors, is caught here and logged as a
            // warning, so it does not leave the event handler.
            report(event.getServer().m_129783_());
        } catch (Throwable t) {
            LOGGER.warn("[MorphSound] ses taraması başarısız", t);
        }
    }

    private static void report(ServerLevel level) {
        LOGGER.info("[MorphSound] === ses zinciri taraması ===");

        // ---- genel denetimler ----
        List<String> violations = MorphStepSounds.audit();
        if (violations.isEmpty()) LOGGER.info("[MorphSound] adim-sesi denetimi: TEMIZ (0 ihlal)");
        else {
            LOGGER.error("[MorphSound] adim-sesi denetimi: {} IHLAL", violations.size());
            for (String v : violations) LOGGER.error("[MorphSound]   IHLAL: {}", v);
        }
        // Unlike the row dump, this check covers every registered entity type, vanilla and modded
        // alike.
        List<String> collisions = stepHurtCollisions(level);
        if (collisions.isEmpty()) LOGGER.info("[MorphSound] adim/hasar cakismasi: YOK (hicbir tur kendi hasar sesiyle yurumuyor)");
        else {
            LOGGER.error("[MorphSound] adim/hasar cakismasi: {}", collisions.size());
            for (String c : collisions) LOGGER.error("[MorphSound]   CAKISMA: {}", c);
        }

        // One fake player is built for the level and reused for every row, because describeStep
        // takes a Player.
        FakePlayer fp = FakePlayerFactory.getMinecraft(level);

        // ---- A) vanilya türleri (referans) ----
        LOGGER.info("[MorphSound] --- vanilya temsilciler ---");
        for (EntityType<?> type : VANILLA_SAMPLES) dumpRow(type, fp, level);

        // ---- B) modlu türler (kurulu olanlar) ----
        LOGGER.info("[MorphSound] --- modlu CANLILAR (kurulu olanlar) ---");
        // moddedTotal counts every type isModded accepts. moddedLiving counts only living types
        // with a non-empty snapshot. It keeps counting past 60, so the summary gives the real
        // total even though rows stop at 60.
        int moddedLiving = 0, moddedTotal = 0;
        for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES.getValues()) {
            if (!MobSoundResolver.isModded(type)) continue;
            moddedTotal++;
            // sadece canlı + ses çözen modluları dök (spam'i öldürmemek için üst sınır)
            MobSoundResolver.Snapshot snap = MobSoundResolver.of(type, level);
            // isLiving creates and discards a real entity for each modded type, which makes this
            // the costly part of the loop.
            boolean living = isLiving(type, level);
            if (living && !snap.isEmpty()) {
                moddedLiving++;
                // Example: with 75 qualifying types, rows are dumped for the first 60 in registry
                // iteration order, and the summary reports 75.
                if (moddedLiving <= 60) dumpRow(type, fp, level); // ilk 60 modlu
            }
        }
        LOGGER.info("[MorphSound] modlu tur: {} toplam, {} ses cozulebilen canli (ilk 60'i dokuldu)",
                moddedTotal, moddedLiving);
        LOGGER.info("[MorphSound] === tarama bitti ===");
    }

    /** Bir türün çözümlenmiş seslerini + işaretlerini tek satıra döker. */
    private static void dumpRow(EntityType<?> type, Player fp, ServerLevel level) {
        // All lookups and the log call share one try, so a throw from any resolver drops the whole
        // row and only the warning below is logged.
        try {
            String step = MorphStepSounds.describeStep(type, fp);
            String hurt = name(MobSoundResolver.hurt(type, level));
            String death = name(MobSoundResolver.death(type, level));
            String ambient = name(MobSoundResolver.ambient(type, level));
            String swim = name(MobSoundResolver.swim(type, level));
            float vol = MobSoundResolver.volume(type, level);
            float pitch = MobSoundResolver.pitch(type, level);
            int interval = MobSoundResolver.ambientInterval(type, level);
            // adım sesi hasar sesiyle aynıysa işaretle
            boolean stepIsHurt = !step.startsWith("yok") && !step.startsWith("SESSIZ")
                    && step.contains(hurt) && !hurt.equals("-");
            // failureOf may return null, and then the trailing failure marker is an empty string.
            String failure = MobSoundResolver.failureOf(type);
            // The step/hurt flag above is a substring test of the hurt sound's full name inside
            // the step description. It is skipped when the description starts with "yok" or
            // "SESSIZ", or when hurt is the "-" placeholder for a null sound. Non-positive volume,
            // pitch and interval print as "-".
            LOGGER.info("[MorphSound] {} | adim={} | hasar={} | olum={} | ortam={} | yuzme={} | vol={} pitch={} ortamAralik={}{}{}",
                    key(type), step, hurt, death, ambient, swim,
                    vol > 0 ? vol : "-", pitch > 0 ? pitch : "-", interval > 0 ? interval : "-",
                    stepIsHurt ? "  <<< ADIM SESI = HASAR SESI" : "",
                    failure != null ? "  <<< COZULEMEDI: " + failure : "");
        } catch (Throwable t) {
            // Only t.toString() is logged, with no stack trace, to keep one line per failing type.
            LOGGER.warn("[MorphSound] {} dokulemedi: {}", key(type), t.toString());
        }
    }

    /** Herhangi bir tür adım sesini kendi HASAR/ORTAM sesiyle paylaşıyor mu? */
    private static List<String> stepHurtCollisions(ServerLevel level) {
        List<String> out = new ArrayList<>();
        for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES.getValues()) {
            try {
                SoundEvent step = MorphStepSounds.tableStep(type);
                // Types with no table step sound cannot collide and are skipped before the
                // resolvers are called.
                if (step == null) continue;
                SoundEvent hurt = MobSoundResolver.hurt(type, level);
                SoundEvent ambient = MobSoundResolver.ambient(type, level);
                // Sounds are compared by reference. Hurt is checked first, so a step sound equal
                // to both hurt and ambient is reported only as HASAR.
                if (hurt != null && step == hurt) {
                    out.add(key(type) + " adim=" + path(step) + " == HASAR SESI");
                } else if (ambient != null && step == ambient) {
                    out.add(key(type) + " adim=" + path(step) + " == ORTAM SESI");
                }
            } catch (Throwable ignored) { /* tür başına güvenlik */ }
        }
        return out;
    }

    // ---- helpers ----
    private static String path(@Nullable SoundEvent s) {
        if (s == null) return "-";
        // A sound with no registry key, or a lookup that throws, prints as "?".
        try { ResourceLocation rl = ForgeRegistries.SOUND_EVENTS.getKey(s); return rl == null ? "?" : rl.m_135815_(); }
        catch (Throwable t) { return "?"; }
    }

    private static boolean isLiving(EntityType<?> type, ServerLevel level) {
        try {
            // A throwaway entity is built from the type only to test instanceof. The finally block
            // calls m_146870_ on it whether or not the test returns. A null entity, or any
            // throwable, counts as not living.
            Entity e = type.m_20615_(level);
            try { return e instanceof LivingEntity; }
            finally { if (e != null) e.m_146870_(); }
        } catch (Throwable t) { return false; }
    }

    private static String key(EntityType<?> type) {
        // A type with no registry name prints as "?".
        ResourceLocation rl = EntityType.m_20613_(type);
        return rl == null ? "?" : rl.toString();
    }

    private static String name(@Nullable SoundEvent sound) {
        if (sound == null) return "-";
        // When the registry has no key for the sound, or the lookup throws, the sound's own
        // m_11660_ value is printed instead.
        try { ResourceLocation rl = ForgeRegistries.SOUND_EVENTS.getKey(sound); return rl == null ? sound.m_11660_().toString() : rl.toString(); }
        catch (Throwable t) { return sound.m_11660_().toString(); }
    }

    private static boolean debugEnabled() {
        // -D bayrağı veya Config girdisi; Config okunamazsa yalnızca bayrak.
        try { return Boolean.getBoolean("morphosof.soundDebug") || Config.SOUND_DEBUG.get(); }
        catch (Throwable ignored) { return Boolean.getBoolean("morphosof.soundDebug"); }
    }
}
