/*
 * Checks at server start, only when the SC_OWNER_DEBUG config entry is on, whether two classes of
 * another mod can be used by name. It creates an Owner through its no-argument constructor, then
 * looks up a public setOwner(String, String) on OwnableBlockEntity. The two checks run in separate
 * try blocks, so the second runs even when the first fails. A missing class is logged as info in
 * the first check and silently ignored in the second. Any other throwable is logged as a warning
 * with its stack trace.
 */
package morph;

import java.lang.reflect.Method;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Geçici TEŞHİS — SecurityCraft Owner uyumluluğunu denetler.
 *
 * Sunucu açılışında Owner sınıfını (reflection) yükler + sıfır-arg örneklemeyi dener,
 * ardından OwnableBlockEntity.setOwner(String, String) imzasını arar. Sonuç loga
 * "MorphSC" etiketiyle yazılır. Config SC_OWNER_DEBUG ile açılır.
 */
public class TempOwnerProbe {
    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (!Config.SC_OWNER_DEBUG.get()) return;
        try {
            Class<?> ownerCls = Class.forName("net.geforcemods.securitycraft.api.Owner");
            // getDeclaredConstructor finds a no-argument constructor of any visibility. A missing
            // or inaccessible one throws, which ends in the warning branch.
            Object o = ownerCls.getDeclaredConstructor().newInstance();
            LOGGER.info("[MorphSC] SecurityCraft uyumlu: Owner yüklendi + örnekleme OK: {}", o);
        } catch (ClassNotFoundException e) {
            LOGGER.info("[MorphSC] SecurityCraft kurulu değil — SC entegrasyonu atlandı (normal).");
        } catch (Throwable t) {
            LOGGER.warn("[MorphSC] SecurityCraft Owner uyumluluk denetimi başarısız — SC sürümü uyumsuz olabilir, scanner kapıda sorun çıkabilir.", t);
        }
        // setOwner(String, String) var mı? (yerleştirme mixin hedefi)
        try {
            Class<?> beCls = Class.forName("net.geforcemods.securitycraft.api.OwnableBlockEntity");
            // getMethod finds only public methods with exactly these parameter types. Otherwise
            // NoSuchMethodException reaches the warning branch.
            Method setOwner = beCls.getMethod("setOwner", String.class, String.class);
            LOGGER.info("[MorphSC] OwnableBlockEntity.setOwner yüklendi (yerleştirme mixin hedefi hazır)");
            if (setOwner.getParameterCount() == 2) LOGGER.info("[MorphSC] setOwner imzası OK (uuid, name)");
        } catch (ClassNotFoundException ignored) {
        } catch (Throwable t) {
            LOGGER.warn("[MorphSC] OwnableBlockEntity denetimi başarısız", t);
        }
    }
}
