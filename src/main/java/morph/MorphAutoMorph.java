package morph;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Automatic morph check at server start, only with {@code -Dmorphosof.autoMorph=<id>[,<id>...]}:
 * a fake player morphs into each listed mob through the server's own morph path (traits,
 * attributes, size), the result is logged, then it demorphs and the restored values are logged.
 */
public final class MorphAutoMorph {

    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    private MorphAutoMorph() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        String ids = System.getProperty("morphosof.autoMorph");
        if (ids == null || ids.isBlank()) return;
        try {
            run(event.getServer().m_129783_(), ids);
        } catch (Throwable t) {
            LOGGER.warn("[MorphAuto] otomatik morph denetimi basarisiz", t);
        }
    }

    private static void run(ServerLevel level, String ids) {
        FakePlayer fp = FakePlayerFactory.getMinecraft(level);
        IMorphCapability cap = fp.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null) {
            LOGGER.warn("[MorphAuto] sahte oyuncuda morph capability yok");
            return;
        }
        LOGGER.info("[MorphAuto] === otomatik morph: {} ===", ids);
        for (String raw : ids.split(",")) {
            String id = raw.trim().toLowerCase(Locale.ROOT);
            if (id.isEmpty()) continue;
            ResourceLocation rl = ResourceLocation.m_135820_(id.contains(":") ? id : "minecraft:" + id);
            EntityType<?> type = rl == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(rl);
            if (type == null || MorphDataCache.getData(type, level) == null) {
                LOGGER.warn("[MorphAuto] {} -> morph edilebilir bir tur degil", id);
                continue;
            }
            cap.unlock(type);
            SyncMorphPacket.applyOnServer(fp, cap, SyncMorphPacket.Form.of(type, null, null));
            MorphAttributeHandler.applyMorphImmediately(fp);
            LOGGER.info("[MorphAuto] {} -> {}", rl, describe(fp));
            SyncMorphPacket.applyOnServer(fp, cap, SyncMorphPacket.Form.NONE);
            MorphAttributeHandler.applyMorphImmediately(fp);
            LOGGER.info("[MorphAuto] {} birakildi -> {}", rl, describe(fp));
        }
        LOGGER.info("[MorphAuto] === bitti ===");
    }

    private static String describe(FakePlayer fp) {
        return String.format(Locale.ROOT, "morph=%s can=%.1f/%.1f saldiri=%.2f hiz=%.3f kutu=%.2fx%.2f",
                fp.getCapability(MorphCapabilityProvider.MORPH_CAP)
                        .map(c -> c.getCurrentMorph() == null ? "yok" : String.valueOf(EntityType.m_20613_(c.getCurrentMorph()))).orElse("?"),
                fp.m_21223_(), fp.m_21233_(), value(fp.m_21051_(Attributes.f_22281_)),
                value(fp.m_21051_(Attributes.f_22279_)), fp.m_20205_(), fp.m_20206_());
    }

    private static double value(AttributeInstance instance) {
        return instance != null ? instance.m_22135_() : -1.0;
    }
}
