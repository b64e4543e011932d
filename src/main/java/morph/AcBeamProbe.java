package morph;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Alex's Caves ışın kanalı (AcBeamChannel) için sunucu açılışı denetimi: süre sabitleri, tür
 * sınıflaması ve kurulu olan her ışın boss'u için sahte oyuncuyla tam bir kanal (başla, bitir,
 * bekleme süresi yeni kanalı engeller mi). {@code -Dmorphosof.acBeamDebug=true} ile açılır.
 */
public class AcBeamProbe {

    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");
    private static final String[] BEAM_IDS = {"alexscaves:tremorzilla", "alexscaves:luxtructosaurus"};

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (!Boolean.getBoolean("morphosof.acBeamDebug")) return;
        try {
            report(event.getServer().m_129783_());
        } catch (Throwable t) {
            LOGGER.warn("[MorphAcBeam] denetim basarisiz", t);
        }
    }

    private static void report(ServerLevel level) {
        LOGGER.info("[MorphAcBeam] === isin kanali denetimi: tremorzilla {}+{}={} tick, luxtructosaurus {} tick, bekleme {} sn ===",
                AcBeamChannel.TZ_CHARGE_TICKS, AcBeamChannel.TZ_BEAM_TICKS, AcBeamChannel.TZ_TOTAL_TICKS,
                AcBeamChannel.LX_TOTAL_TICKS, AcBeamChannel.COOLDOWN_SECONDS);
        int wrong = 0;
        for (EntityType<?> type : new EntityType<?>[] {EntityType.f_20532_, EntityType.f_20501_, EntityType.f_20565_}) {
            if (AcBeamChannel.isAcBeamMorph(type)) {
                wrong++;
                LOGGER.error("[MorphAcBeam] HATA: {} isin boss'u sayildi", EntityType.m_20613_(type));
            }
        }
        LOGGER.info("[MorphAcBeam] vanilya siniflama: {}", wrong == 0 ? "TEMIZ" : wrong + " HATA");
        boolean suppress = true;
        try {
            suppress = Config.AC_BEAM_SUPPRESS_ATTACK_ANIM.get();
        } catch (Throwable ignored) {
        }
        LOGGER.info("[MorphAcBeam] kanal surerken vurus animasyonu bastirma: {}", suppress ? "acik" : "KAPALI");

        FakePlayer fp = FakePlayerFactory.getMinecraft(level);
        for (String id : BEAM_IDS) {
            EntityType<?> type = EntityType.m_20632_(id).orElse(null);
            if (type == null) {
                LOGGER.info("[MorphAcBeam] {} -> registry'de yok (Alex's Caves kurulu degil)", id);
                continue;
            }
            runChannel(fp, type, id);
        }
        LOGGER.info("[MorphAcBeam] === denetim bitti ===");
    }

    /** Bir kanalı baştan sona sürer; kendi ışın hasarı kanal dışında asla kendisine sayılmamalı. */
    private static void runChannel(FakePlayer fp, EntityType<?> type, String id) {
        UUID uuid = fp.m_20148_();
        AcBeamChannel.clearFor(uuid);
        MorphManager.clearPlayer(uuid);
        int total = id.endsWith("tremorzilla") ? AcBeamChannel.TZ_TOTAL_TICKS : AcBeamChannel.LX_TOTAL_TICKS;
        try {
            if (!AcBeamChannel.isAcBeamMorph(type)) {
                LOGGER.error("[MorphAcBeam] {} -> HATA: isin boss'u sayilmadi", id);
                return;
            }
            AcBeamChannel.start(fp, type);
            boolean started = AcBeamChannel.isActive(uuid);
            int ticks = 0;
            while (AcBeamChannel.isActive(uuid) && ticks < total + 5) {
                AcBeamChannel.tick(fp, type);
                ticks++;
            }
            boolean finished = !AcBeamChannel.isActive(uuid);
            boolean ownOutside = AcBeamChannel.isOwnBeamDamage(fp, fp);
            AcBeamChannel.start(fp, type);
            boolean blocked = !AcBeamChannel.isActive(uuid);
            boolean ok = started && finished && ticks == total && blocked && !ownOutside;
            LOGGER.info(String.format(Locale.ROOT,
                    "[MorphAcBeam] %s -> %s: basladi=%s, %d/%d tickte bitti=%s, bekleme yeni kanali engelledi=%s, kanal disinda kendi hasari=%s",
                    id, ok ? "TAMAM" : "HATA", started, ticks, total, finished, blocked, ownOutside));
        } finally {
            AcBeamChannel.clearFor(uuid);
            MorphManager.clearPlayer(uuid);
        }
    }
}
