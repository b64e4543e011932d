package morph;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;

/**
 * Bookofdragons ejderhalarını menü önizlemesi için durağan bir idle pozda tutar.
 *
 * <p>Kitabın animasyonları AzureLib üzerinden çalıştığı için poz
 * {@code AzureLibAnimationBridge} ile uygulanır. Config'te menü render tanısı açıksa
 * tür başına bir kez renderer'ın çözdüğü model/doku yolları loglanır.
 */
public final class BookDragonPose {

    private BookDragonPose() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Önizleme pozu uygulanmış entity id'leri. */
    private static final Set<Integer> POSED = ConcurrentHashMap.newKeySet();
    /** Tanı species başına bir kez loglanır. */
    private static final Map<String, Boolean> DIAGNOSED = new ConcurrentHashMap<>();
    /** Bu sınır aşılınca takip kümesi tamamen temizlenir. */
    private static final int MAX_TRACKED = 512;

    /**
     * Bir bookofdragons dragon'unu menü önizlemesi için idle pozuna ayarla.
     */
    public static void menuPreview(LivingEntity dragon) {
        if (dragon == null || !BookDragonGenotype.isBook(dragon)) return;
        // Entities without AzureLib animation are skipped before any id is tracked.
        if (!AzureLibAnimationBridge.isAzureAnimatable(dragon)) return;
        int id = dragon.m_19879_();
        // Above 512 ids the set is emptied entirely instead of evicting single entries.
        if (POSED.size() > MAX_TRACKED) POSED.clear();
        POSED.add(id);
        AzureLibAnimationBridge.posePreviewIdle(dragon);
        diagnose(dragon);
    }

    /**
     * Config bayrağı açıksa, bu species için genotype durumunu ve renderer'ın çözdüğü
     * model/doku yollarını bir kez logla.
     */
    private static void diagnose(LivingEntity dragon) {
        if (!Config.MENU_RENDER_DEBUG.get()) return;
        // The key is the raw registry path, not the lowercased DragonType name used for genetics
        // config.
        String species = speciesOf(dragon);
        if (species.isEmpty()) return;
        // putIfAbsent checks and marks in one step, so concurrent calls still log each species
        // once. clear() does not reset this map.
        if (DIAGNOSED.putIfAbsent(species, Boolean.TRUE) != null) return;
        try {
            LOGGER.info("[MorphMenu] bookofdragons:{} · genotype={} · model={} · doku={}",
                    species,
                    BookDragonGenotype.hasGenotype(dragon) ? "var" : "YOK",
                    rendererPath("getModelLocation", dragon),
                    rendererPath("getTextureLocationCached", dragon));
        } catch (Throwable ignored) {}
    }

    /** Renderer'ın (yansımayla) çözdüğü yolu özetle; hata olursa "-". */
    private static String rendererPath(String methodName, LivingEntity dragon) {
        try {
            Class<?> renderer = Class.forName(
                    "net.magister.bookofdragons.client.render.dragon.DragonRendererAz",
                    false, BookDragonPose.class.getClassLoader());
            Class<?> base = Class.forName(
                    "net.magister.bookofdragons.entity.base.dragon.DragonBase",
                    false, BookDragonPose.class.getClassLoader());
            // Invoking with a null target only works for a static method. setAccessible allows
            // non-public methods.
            Method method = renderer.getDeclaredMethod(methodName, base);
            method.setAccessible(true);
            Object value = method.invoke(null, dragon);
            return value instanceof ResourceLocation rl
                    ? rl.toString() : String.valueOf(value);
        } catch (Throwable ignored) {
            // Any lookup failure or invoke failure yields "-", so the log line is still written.
            return "-";
        }
    }

    /** Canlının tür anahtarının path'ini döndür (boş — tanınmadı). */
    private static String speciesOf(LivingEntity dragon) {
        try {
            ResourceLocation key = EntityType.m_20613_(dragon.m_6095_());
            if (key == null) return "";
            return key.m_135815_();
        } catch (Throwable ignored) {
        }
        return "";
    }

    /** Poz takibini temizle. */
    public static void clear() {
        POSED.clear();
    }
}
