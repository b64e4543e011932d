/*
 * Logs, once the server has started and the debug switch is on, the third-person camera distance
 * each morph would get. A fake player is given a morph, and the size then stored in its persistent
 * data is read back, with the registry size used if that is missing. MorphCameraProfile turns that
 * size into a distance. report runs four passes in turn: fixed reference mobs, ids from the
 * built-in table, the tallest type of each filtered namespace, and the variants of each built-in
 * id. Every pass shares one fake player and the same config values, and each measurement sets a
 * morph, applies it, reads, then clears and reapplies.
 */
package morph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3. şahıs (F5) kamera mesafesini her morph için ölçen tanılama.
 *
 * <p>Sunucu açılınca sahte bir oyuncuya morph uygulanır; boyut (genişlik × yükseklik) ve bu boyuttan
 * HESAPLANAN kamera mesafesi ({@link MorphCameraProfile}) tek tek loga dökülür.
 *
 * <p>İncelenen moblar: (a) vanilya referans moblar, (b) built-in tablodaki moblar, (c) her desteklenen
 * namespace'in en büyüğü, (d) built-in tablodaki kurulu türlerin varyantları. Kurulu olmayanlar
 * {@code registry'de yok} diye geçilir.
 *
 * <p>{@code -Dmorphosof.cameraDebug=true} veya config'teki üçüncü şahıs debug ayarıyla açılır.
 */
public class CameraDebugProbe {

    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Returns before any fake player is made, so with the switch off nothing is measured or
        // logged.
        if (!enabled()) return;
        // Any Throwable from the whole report, config reads included, is logged as a warning
        // instead of leaving the server-started handler.
        try {
            report(event.getServer());
        } catch (Throwable t) {
            LOGGER.warn("[MorphCam] ölçüm başarısız", t);
        }
    }

    private static boolean enabled() {
        try {
            // The system property is checked first, so when it is true the config value is never
            // read.
            return Boolean.getBoolean("morphosof.cameraDebug")
                    || Config.THIRD_PERSON_DEBUG.get();
        } catch (Throwable ignored) {
            // If reading the config throws, the system property alone decides.
            return Boolean.getBoolean("morphosof.cameraDebug");
        }
    }

    private static void report(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        // One fake player serves every measurement below; each measure call places it again and
        // clears its morph afterwards.
        FakePlayer fp = FakePlayerFactory.getMinecraft(level);
        List<String> overrides = new ArrayList<>();
        // Null entries are dropped, and if reading the list throws the probe goes on with an empty
        // override list instead of stopping.
        try {
            for (String e : Config.THIRD_PERSON_DISTANCE_OVERRIDES.get()) if (e != null) overrides.add(e);
        } catch (Throwable ignored) {
        }
        // These reads are not guarded like the override list, so a failure here ends the whole
        // report through the catch in onServerStarted.
        double master = Config.THIRD_PERSON_DISTANCE_SCALE.get();
        double maxScale = Config.THIRD_PERSON_MAX_SCALE.get();

        // 4.0 is the base distance used throughout, logged here as the vanilla one.
        LOGGER.info("[MorphCam] === F5 kamera ölçümü (vanilya mesafe {} blok, master {}, tavan {}) ===",
                fmt(4.0), fmt(master), fmt(maxScale));
        LOGGER.info("[MorphCam] tablo: {} hazır ayar + {} config girdisi",
                MorphCameraProfile.builtInOverrides().size(), overrides.size());

        // (a) vanilya referans
        for (EntityType<?> type : new EntityType[] { EntityType.f_20557_, EntityType.f_20501_,
                EntityType.f_20566_, EntityType.f_20565_ }) {
            measure(level, fp, type, master, maxScale, overrides);
        }

        // (b) built-in tablodaki moblar
        for (String idStr : MorphCameraProfile.builtInOverrides()) {
            // An entry like id=value keeps only the id part; an entry without '=' is used whole.
            String idPart = idStr.contains("=") ? idStr.substring(0, idStr.indexOf('=')) : idStr;
            if (idPart.endsWith(":*")) continue; // namespace girdileri dahil değil
            ResourceLocation rl = ResourceLocation.m_135820_(idPart);
            EntityType<?> type = rl == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(rl);
            // An id absent from the registry is logged and skipped, not measured from any fallback
            // size.
            if (type == null) {
                LOGGER.warn("[MorphCam] {} → registry'de yok (mod kurulu değil mi?)", idPart);
                continue;
            }
            measure(level, fp, type, master, maxScale, overrides);
        }

        // (c) desteklenen her namespace'in en büyüğü
        for (Map.Entry<String, EntityType<?>> e : tallestPerNamespace().entrySet()) {
            LOGGER.info("[MorphCam] {} namespace'inin en büyüğü: {} (registry boyu {})",
                    e.getKey(), EntityType.m_20613_(e.getValue()), fmt(e.getValue().m_20680_().f_20378_));
            measure(level, fp, e.getValue(), master, maxScale, overrides);
        }

        // (d) built-in tablodaki spesifik id'lerin varyantları —
        //     varyant başına kendi yüzüyle ölçülür. En büyük ↔ en küçük varyant farkı net görülür.
        for (String id : builtInExactIds()) {
            ResourceLocation rl = ResourceLocation.m_135820_(id);
            EntityType<?> morph = rl == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(rl);
            if (morph == null) continue; // kurulu değil → atla
            measureVariants(level, fp, morph, master, maxScale, overrides);
        }
        LOGGER.info("[MorphCam] === ölçüm bitti ===");
    }

    /** built-in tablodaki spesifik (namespace:* OLMAYAN) id'ler — varyant taramaya adaylar. */
    private static List<String> builtInExactIds() {
        // Parses like pass (b), except that an entry whose '=' is the first character is kept
        // whole, because eq must be above zero.
        List<String> ids = new ArrayList<>();
        for (String entry : MorphCameraProfile.builtInOverrides()) {
            int eq = entry.indexOf('=');
            String idPart = eq > 0 ? entry.substring(0, eq) : entry;
            if (idPart.endsWith(":*")) continue;
            ids.add(idPart);
        }
        return ids;
    }

    /** Bir türün varyantlarını ölçer: varyant başına kendi yüzüyle, sınırlı sayı. */
    private static void measureVariants(ServerLevel level, FakePlayer fp, EntityType<?> morph,
                                        double master, double maxScale, List<String> overrides) {
        // Caps the work per type: with 60 variants only the first 48 are applied, though the
        // summary still reports the total of 60.
        final int MAX_VARIANTS = 48;
        String morphId = String.valueOf(EntityType.m_20613_(morph));
        List<MorphVariant> variants;
        try {
            // Variant support is checked inside the try, so a type without variants, or any
            // Throwable from the variant system, ends the method with no log line.
            if (!MorphVariant.supportsVariants(morph)) return;
            variants = MorphVariant.allVariantsFor(morph);
        } catch (Throwable t) {
            return; // varyant desteği/sistemi yok
        }
        if (variants == null || variants.isEmpty()) return;

        int measured = 0;
        // bigBlocks starts at -1 and smallBlocks at Double.MAX_VALUE so the first measured variant
        // sets both extremes; the strict comparisons keep the earlier variant on ties.
        double bigBlocks = -1, smallBlocks = Double.MAX_VALUE;
        String bigKey = null, smallKey = null;
        float bigW = 0, bigH = 0, smallW = 0, smallH = 0;
        for (int i = 0; i < Math.min(variants.size(), MAX_VARIANTS); i++) {
            MorphVariant v = variants.get(i);
            float[] dims = measureVariant(level, fp, morph, v);
            // A variant that failed or gave no positive size is skipped and does not count toward
            // measured.
            if (dims == null) continue;
            measured++;
            // Distance in blocks is master × 4.0 × multiplier; for example, master 1.0 and a
            // multiplier of 1.5 give 6.0 blocks.
            double b = master * 4.0 * MorphCameraProfile.multiplier(dims[0], dims[1], maxScale, morphId, overrides);
            String key = variantKey(v);
            if (b > bigBlocks) { bigBlocks = b; bigKey = key; bigW = dims[0]; bigH = dims[1]; }
            if (b < smallBlocks) { smallBlocks = b; smallKey = key; smallW = dims[0]; smallH = dims[1]; }
        }
        // When every tried variant failed, a warning replaces the summary line.
        if (measured == 0) {
            LOGGER.warn("[MorphCam] {} varyantları ölçülemedi", morphId);
            return;
        }
        LOGGER.info("[MorphCam] {} varyantları: {} ölçüldü (toplam {}) — en büyük {} ({}x{}) → {} blok | en küçük {} ({}x{}) → {} blok",
                morphId, measured, variants.size(),
                bigKey, fmt(bigW), fmt(bigH), fmt(bigBlocks),
                smallKey, fmt(smallW), fmt(smallH), fmt(smallBlocks));
    }

    /** Oyuncuya bir varyant uygular, verilerini okur, sonra morph'u temizler. Hata/null → null. */
    private static float[] measureVariant(ServerLevel level, FakePlayer fp, EntityType<?> morph, MorphVariant variant) {
        try {
            BlockPos spawn = level.m_220360_();
            // The player gets the spawn x and z shifted by 0.5 and a y 20 below m_151558_, the
            // same placement that measure uses.
            fp.m_7678_(spawn.m_123341_() + 0.5, level.m_151558_() - 20.0, spawn.m_123343_() + 0.5, 0, 0);
            net.minecraft.world.entity.player.Player p = fp;
            IMorphCapability cap = (IMorphCapability) p.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            // Without the capability nothing is applied and null is returned with no log line,
            // unlike measure, which warns.
            if (cap == null) return null;
            cap.setCurrentMorph(morph);
            cap.setCurrentVariant(variant);
            MorphAttributeHandler.applyMorphImmediately(p);
            // The sizes are read only after the morph and variant are applied, so they belong to
            // this variant.
            float w = p.getPersistentData().m_128457_("morph_width");
            float h = p.getPersistentData().m_128457_("morph_height");
            // The variant is cleared before the morph, and the player is applied again so the next
            // variant starts from an unmorphed state.
            cap.setCurrentVariant(null);
            cap.clearMorph();                       // sonraki ölçüme/sağlığa temiz
            MorphAttributeHandler.applyMorphImmediately(p);
            // A non-positive width or height counts as a failure, since there is no registry
            // fallback for variants.
            return (w > 0f && h > 0f) ? new float[] { w, h } : null;
        } catch (Throwable t) {
            return null; // tek bir varyant başarısızsa diğerleri sürer
        }
    }

    /**
     * Prefers the variant key, then the display name; a null or empty key, or a throwing getter,
     * falls through, and "?" is used only when the display name also throws.
     */
    private static String variantKey(MorphVariant v) {
        try {
            String k = v.getVariantKey();
            if (k != null && !k.isEmpty()) return k;
        } catch (Throwable ignored) {
        }
        try {
            return v.getDisplayName();
        } catch (Throwable ignored) {
            return "?";
        }
    }

    /**
     * Measures one type without a variant and logs one describe line, or a warning if the
     * capability is missing or anything throws.
     */
    private static void measure(ServerLevel level, FakePlayer fp, EntityType<?> morph,
                                double master, double maxScale, List<String> overrides) {
        String morphId = String.valueOf(EntityType.m_20613_(morph));
        try {
            BlockPos spawn = level.m_220360_();
            fp.m_7678_(spawn.m_123341_() + 0.5, level.m_151558_() - 20.0, spawn.m_123343_() + 0.5, 0, 0);

            net.minecraft.world.entity.player.Player p = fp;
            IMorphCapability cap = (IMorphCapability) p.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap == null) {
                // Morph yeteneği yoksa ölçüm yapılamaz — bunu gizleme.
                LOGGER.warn("[MorphCam] {} → morph yeteneği yok (ölçüm yapılamadı)", morphId);
                return;
            }
            cap.setCurrentMorph(morph);
            MorphAttributeHandler.applyMorphImmediately(p);

            // Oyuncudaki GERÇEK büyüklüğü kullan; yoksa registry'ye düş.
            float width = p.getPersistentData().m_128457_("morph_width");
            float height = p.getPersistentData().m_128457_("morph_height");
            // The label is chosen before the fallback, so it records whether player data or
            // registry sizes were used.
            String source = (width > 0f && height > 0f) ? "morph verisi" : "registry (yedek)";
            // If either size is non-positive, both are replaced by the registry dimensions, so
            // player and registry values are never mixed.
            if (width <= 0f || height <= 0f) {
                EntityDimensions dims = morph.m_20680_();
                width = dims.f_20377_;
                height = dims.f_20378_;
            }

            LOGGER.info("[MorphCam] {} [{}] {}", morphId, source,
                    MorphCameraProfile.describe(morphId, width, height, master, maxScale, overrides, 4.0));

            cap.clearMorph();                       // sonraki ölçüme/sağlığa temiz
            MorphAttributeHandler.applyMorphImmediately(p);
        } catch (Throwable t) {
            // The warning carries the stack trace, and the caller goes on to the next type.
            LOGGER.warn("[MorphCam] {} ölçülemedi", morphId, t);
        }
    }

    /**
     * Sunucudaki HER varlık türünü tarayıp, desteklenen her NAMESPACE'te en büyük (registry yüksekliğine
     * göre) kanonik türü döndürür; namespace → tür. Oyuncu ve varyant türleri atlanır.
     */
    private static Map<String, EntityType<?>> tallestPerNamespace() {
        // Insertion order keeps namespaces in the order of their first qualifying type in the
        // registry walk.
        Map<String, EntityType<?>> tallest = new LinkedHashMap<>();
        // Yalnızca morphosof'un destek verdiği modları tara.
        Set<String> namespaces = new LinkedHashSet<>(MorphModFilter.namespaces());
        try {
            // The try spans the whole loop, so one failure ends the scan and the types found so
            // far are returned.
            for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES) {
                if (type == EntityType.f_20532_) continue;
                ResourceLocation key = EntityType.m_20613_(type);
                if (key == null || !namespaces.contains(key.m_135827_())) continue;
                if (MorphVariant.normalizeMorphType(type) != type) continue; // varyant türlerini atla
                float h;
                // A type whose dimensions throw is skipped instead of ending the scan.
                try {
                    h = type.m_20680_().f_20378_;
                } catch (Throwable t) {
                    continue;
                }
                EntityType<?> cur = tallest.get(key.m_135827_());
                // The strict comparison keeps the first type seen when heights tie; for example,
                // two types both 2.9 high leave the first in place.
                if (cur == null || h > cur.m_20680_().f_20378_) {
                    tallest.put(key.m_135827_(), type);
                }
            }
        } catch (Throwable ignored) {
        }
        return tallest;
    }

    private static String fmt(double d) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale; for
        // example, 4.0 prints as 4.00.
        return String.format(Locale.ROOT, "%.2f", d);
    }
}
