/*
 * After server start, and only when debugging is switched on, checks each entity id in the
 * render-scale NBT rules. For each id it creates the entity in the level the server supplies. It
 * reads a scale through a reflected getter named by MorphRenderScaleFix, calls applyTo, then reads
 * the scale again. It logs a result for each rule and a closing tally, and it catches every error
 * so the startup event never throws.
 */
package morph;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code compat.renderScaleNbt} kurallarindaki her varlik icin olcek duzeltmesinin ise yarayip
 * yaramadigini olcer:
 *
 * <ol>
 *   <li>Varligi olusturur.</li>
 *   <li>Modun olcek getter'ini ONCE okur.</li>
 *   <li>{@link MorphRenderScaleFix#applyTo} ile tohumlar, getter'i TEKRAR okur.</li>
 *   <li>SONRA degeri &gt; 0 ise GECTI, degilse BASARISIZ yazar.</li>
 * </ol>
 *
 * YALNIZCA {@code -Dmorphosof.renderScaleDebug=true} (veya {@code compat.renderScaleDebug=true})
 * iken calisir. Her kural icin {@code [MorphScale] ... ONCE=... SONRA=... -> GECTI / BASARISIZ} yazar.
 */
public final class MorphRenderScaleProbe {

    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    private MorphRenderScaleProbe() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Skips all work, including reading the rule list, unless the debug switch resolves to
        // true.
        if (!debugEnabled()) return;
        try {
            report(event.getServer().m_129783_()); // overworld level
        } catch (Throwable t) {
            LOGGER.warn("[MorphScale] olcum basarisiz", t);
        }
    }

    private static boolean debugEnabled() {
        try {
            // Sistem ozelligi verilmisse config ayarindan once gelir.
            if (System.getProperty("morphosof.renderScaleDebug") != null) {
                // Boolean.getBoolean is true only for the text "true", ignoring case, so a
                // property set to "yes" still turns debugging off and overrides the config.
                return Boolean.getBoolean("morphosof.renderScaleDebug");
            }
            return Config.RENDER_SCALE_DEBUG.get();
        } catch (Throwable t) {
            // An unreadable config counts as debugging off.
            return false;
        }
    }

    private static void report(ServerLevel level) {
        List<? extends String> rules = Config.RENDER_SCALE_NBT.get();
        if (rules == null || rules.isEmpty()) {
            LOGGER.info("[MorphScale] kural listesi bos (compat.renderScaleNbt) \u2014 olcum yok.");
            return;
        }
        int pass = 0, fail = 0;
        for (String rule : rules) {
            // Only the text before the first '=' is the id: "mod:thing=1.5" gives "mod:thing",
            // while " =2" or a null rule gives "" and is skipped without being counted.
            String id = (rule == null) ? "" : rule.split("=", 2)[0].trim();
            if (id.isEmpty()) continue;

            ResourceLocation key = ResourceLocation.m_135820_(id);
            // A null key or an unregistered type is logged as skipped and counts toward neither
            // pass nor fail.
            EntityType<?> type = (key == null) ? null : ForgeRegistries.ENTITY_TYPES.getValue(key);
            if (type == null) {
                LOGGER.info("[MorphScale] {} -> MOD YOK / tur kayitli degil (atlandi)", id);
                continue;
            }

            // Declared outside try so that finally can reach it, because finally also runs on each
            // continue.
            Entity created = null;
            try {
                created = type.m_20615_(level);
                if (!(created instanceof LivingEntity living)) {
                    LOGGER.info("[MorphScale] {} -> LivingEntity degil (atlandi)", id);
                    continue;
                }
                String getter = MorphRenderScaleFix.debugGetterName(type);
                if (getter == null) {
                    // Getter bilinmiyor: ONCE/SONRA "yok" olarak yazilir ve kural BASARISIZ sayilir.
                    LOGGER.info("[MorphScale] {} -> olcek getter'i tanimli degil; yalnizca NBT anahtari tohumlandi", id);
                }
                // readScale gives -1 when there is no getter, so such a rule logs "yok" twice and
                // fails.
                float before = readScale(living, getter);
                MorphRenderScaleFix.applyTo(living);
                float after = readScale(living, getter);
                // Passing needs only a positive value after applyTo. Before=0, after=0.5 passes,
                // and after=0 or -1 fails.
                boolean ok = after > 0f;
                if (ok) pass++; else fail++;
                LOGGER.info("[MorphScale] {} ONCE={} SONRA={} -> {}",
                        id, fmt(before), fmt(after),
                        ok ? "GECTI" : "BASARISIZ (hala 0!)");
            } catch (Throwable t) {
                // Any error counts as a failure, and the loop moves on to the next rule.
                fail++;
                LOGGER.warn("[MorphScale] {} olculemedi: {}", id, t.toString());
            } finally {
                if (created != null) {
                    // Cleanup errors are swallowed so one entity cannot stop the run.
                    try { created.m_146870_(); } catch (Throwable ignored) {}
                }
            }
        }
        LOGGER.info("[MorphScale] ozet: {} GECTI, {} BASARISIZ", pass, fail);
    }

    private static float readScale(LivingEntity entity, String getter) {
        if (getter == null) return -1f;
        try {
            Method m = entity.getClass().getMethod(getter);
            Object v = m.invoke(entity);
            // getMethod finds only public no-argument methods, including inherited ones. A missing
            // method, a thrown error or a non-Float result all give -1.
            return (v instanceof Float f) ? f : -1f;
        } catch (Throwable t) {
            return -1f;
        }
    }

    private static String fmt(float value) {
        // Negative values mean no reading. Locale.ROOT keeps a dot separator, so 0.5 prints as
        // "0.500".
        return value < 0 ? "yok" : String.format(Locale.ROOT, "%.3f", value);
    }
}
