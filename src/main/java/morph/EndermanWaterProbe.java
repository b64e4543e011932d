package morph;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enderman morph'unun su/yağmur ışınlanması için sunucu açılışı denetimi. Havada bir taş
 * platform ve ortasında iki blok derin 3x3 bir havuz kurulur; sahte oyuncu Enderman olarak
 * havuza konur: kara mesafesi, üçlü hasar kuralı, kuru/sulu hedef araması ve tek bir su tiki
 * (ışınlandı mı, kuru mu, durum kuruyunca temizlendi mi) loglanır, sonra her şey geri alınır.
 * {@code -Dmorphosof.endermanWaterDebug=true} ile açılır.
 */
public class EndermanWaterProbe {

    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");
    private static final int HALF = 10;

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (!Boolean.getBoolean("morphosof.endermanWaterDebug")) return;
        try {
            report(event.getServer().m_129783_());
        } catch (Throwable t) {
            LOGGER.warn("[MorphEnderWater] denetim basarisiz", t);
        }
    }

    private static void report(ServerLevel level) {
        FakePlayer fp = FakePlayerFactory.getMinecraft(level);
        IMorphCapability cap = fp.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null) {
            LOGGER.warn("[MorphEnderWater] sahte oyuncuda morph yetenegi yok, denetim yapilamadi");
            return;
        }
        BlockPos spawn = level.m_220360_();
        BlockPos rig = new BlockPos(spawn.m_123341_() - 64, Math.min(level.m_151558_() - 30, spawn.m_123342_() + 40),
                spawn.m_123343_() - 64);
        build(level, rig, true);
        UUID id = fp.m_20148_();
        try {
            cap.setCurrentMorph(EntityType.f_20566_);
            fp.m_6034_(rig.m_123341_() + 0.5, rig.m_123342_() + 1, rig.m_123343_() + 0.5);
            fp.m_20256_(Vec3.f_82478_);
            fp.f_19797_ = 5000;
            LOGGER.info("[MorphEnderWater] === Enderman su denetimi (rig {}) ===", rig.m_123344_());
            LOGGER.info("[MorphEnderWater] oto-isinlanma acik={} | su hasari={} | suda={}",
                    MorphCommonEventHandler.endermanAutoTeleportEnabled(fp),
                    MorphCommonEventHandler.endermanWaterDamageAmount(), fp.m_20072_());

            int land = MorphCommonEventHandler.endermanLandDistance(level, rig.m_7494_(), 8);
            LOGGER.info("[MorphEnderWater] havuz ortasindan karaya: {} blok ({})", land == Integer.MAX_VALUE ? "yok" : land,
                    land == 2 ? "TAMAM" : "BEKLENEN 2");

            boolean drown = MorphCommonEventHandler.shouldTripleEndermanDamage(fp, fp.m_269291_().m_269063_());
            MorphCommonEventHandler.debugMarkInternalWaterHurt(id, true);
            boolean ownDrown = MorphCommonEventHandler.shouldTripleEndermanDamage(fp, fp.m_269291_().m_269063_());
            MorphCommonEventHandler.debugMarkInternalWaterHurt(id, false);
            boolean generic = MorphCommonEventHandler.shouldTripleEndermanDamage(fp, fp.m_269291_().m_269264_());
            LOGGER.info("[MorphEnderWater] uclu hasar: bogulma={} kendi su hasari={} genel={} -> {}", drown, ownDrown, generic,
                    drown && !ownDrown && !generic ? "TAMAM" : "HATA");

            MorphCommonEventHandler.EndermanTarget dry = MorphCommonEventHandler.findEndermanTarget(fp, false);
            MorphCommonEventHandler.EndermanTarget water = MorphCommonEventHandler.debugFindWaterTargetOnly(fp);
            LOGGER.info("[MorphEnderWater] hedef aramasi: kuru={} | su yedegi={}", describe(dry), describe(water));

            Vec3 before = fp.m_20182_();
            MorphCommonEventHandler.tickEndermanWater(fp);
            Integer action = MorphCommonEventHandler.endermanWaterLastAction(id);
            Boolean lastDry = MorphCommonEventHandler.endermanLastDry(id);
            boolean moved = fp.m_20182_().m_82557_(before) > 1.0;
            LOGGER.info("[MorphEnderWater] su tiki: eylem tiki={} isinlandi={} kuru={} simdi suda={} -> {}", action, moved,
                    lastDry, fp.m_20072_(), action != null && moved && Boolean.TRUE.equals(lastDry) ? "TAMAM" : "HATA");

            fp.f_19797_++;
            MorphCommonEventHandler.tickEndermanWater(fp);
            boolean cleared = MorphCommonEventHandler.endermanWaterLastAction(id) == null
                    && MorphCommonEventHandler.endermanRainLastAction(id) == null;
            LOGGER.info("[MorphEnderWater] kuru tik sonrasi durum temizlendi={}", cleared);
            LOGGER.info("[MorphEnderWater] === denetim bitti ===");
        } finally {
            cap.clearMorph();
            build(level, rig, false);
        }
    }

    /** Platform (rig seviyesi), havuz çevresi ve havuz; {@code place} false iken hepsi havaya döner. */
    private static void build(ServerLevel level, BlockPos rig, boolean place) {
        BlockState air = Blocks.f_50016_.m_49966_();
        BlockState stone = place ? Blocks.f_50069_.m_49966_() : air;
        BlockState water = place ? Blocks.f_49990_.m_49966_() : air;
        for (int dx = -HALF; dx <= HALF; dx++) {
            for (int dz = -HALF; dz <= HALF; dz++) {
                level.m_7731_(rig.m_7918_(dx, 0, dz), stone, 2);
                int ring = Math.max(Math.abs(dx), Math.abs(dz));
                for (int dy = 1; dy <= 2; dy++) {
                    level.m_7731_(rig.m_7918_(dx, dy, dz), ring <= 1 ? water : ring == 2 ? stone : air, 2);
                }
            }
        }
    }

    private static String describe(MorphCommonEventHandler.EndermanTarget t) {
        if (t == null) return "yok";
        return String.format(Locale.ROOT, "(%.1f, %.1f, %.1f) %s %.1f blok", t.pos.f_82479_, t.pos.f_82480_, t.pos.f_82481_,
                t.dry ? "kuru" : "sulu", t.distance);
    }
}
