/*
 * Debug sampler, active only when the system property is set. It reads every non-static
 * `ModelPart` and `ModelPart[]` field of a model by reflection, caching the field list per model
 * class. Each part is flattened into six floats, and the previous sample is kept per entity id. At
 * most once a second per entity, it logs up to five bones whose largest channel change exceeds
 * 1e-4. Every error is swallowed.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.slf4j.Logger;

/**
 * <b>Kemik-izi (bone trace)</b> — modelin ModelPart alanlarının poz ve
 * rotasyonlarını örnekler; varlık başına ~1 sn'de bir, bir önceki örneğe
 * göre en çok oynayan (en fazla 5) kemiği loglar.
 *
 * <p>Yalnız {@code -Dmorphosof.boneTrace} sistem özelliği ile etkin.</p>
 */
public final class MowzieBoneTrace {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Read once when the class loads; only the property's presence matters, not its value.
     */
    private static final boolean ENABLED =
            System.getProperty("morphosof.boneTrace") != null;

    /** Model sınıfı başına ModelPart alanları önbelleği. */
    private static final Map<Class<?>, List<Field>> PART_FIELDS = new ConcurrentHashMap<>();
    /**
     * Latest flattened sample per entity id, six floats per bone.
     */
    private static final Map<Integer, float[]> LAST = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds of the last log line per entity id, used for the one-second throttle.
     */
    private static final Map<Integer, Long> LAST_LOG = new ConcurrentHashMap<>();

    private MowzieBoneTrace() {}

    public static boolean enabled() {
        return ENABLED;
    }

    public static void sample(Object model, Entity entity) {
        if (!ENABLED || model == null || entity == null) return;
        try {
            // An empty list is cached too, so a model class with no parts returns early on every
            // later call.
            List<Field> fields = PART_FIELDS.computeIfAbsent(
                    model.getClass(), MowzieBoneTrace::partsOf);
            if (fields.isEmpty()) return;

            List<String> names = new ArrayList<>();
            List<Float> values = new ArrayList<>();
            for (Field f : fields) {
                Object v = f.get(model);
                if (v == null) continue;
                if (v instanceof ModelPart part) {
                    addPart(names, values, f.getName(), part);
                } else if (v instanceof ModelPart[] arr) {
                    for (int i = 0; i < arr.length; i++) {
                        if (arr[i] != null) {
                            addPart(names, values, f.getName() + "[" + i + "]", arr[i]);
                        }
                    }
                }
            }
            if (names.isEmpty()) return;

            float[] now = new float[values.size()];
            for (int i = 0; i < values.size(); i++) now[i] = values.get(i);

            int id = entity.m_19879_();
            // The new sample is stored before the throttle check, so `prev` is always the
            // immediately preceding call's sample, not the last logged one.
            float[] prev = LAST.put(id, now);
            // On the first call, or when the bone count changed, the sample is only stored and
            // nothing is compared.
            if (prev == null || prev.length != now.length) return; // ilk kare — karşılaştırılacak örnek yok

            long t = System.currentTimeMillis();
            Long lt = LAST_LOG.get(id);
            // Example: a log at t=1000 means a call at t=1800 is skipped, and the next log can
            // happen at t=2000.
            if (lt != null && t - lt < 1000L) return; // varlık başına ~1 sn
            LAST_LOG.put(id, t);

            // kemik başına azami kanal farkı — en hareketlileri seç
            List<double[]> scored = new ArrayList<>();
            // A bone's score is its largest change across its six channels. For example, an xRot
            // change of 0.02 and a y change of 0.5 give 0.5. The bone index is i/6, so i=12 is
            // bone 2.
            for (int i = 0; i < now.length; i += 6) {
                double d = 0;
                for (int k = 0; k < 6; k++) {
                    d = Math.max(d, Math.abs(now[i + k] - prev[i + k]));
                }
                scored.add(new double[]{ d, i / 6.0 });
            }
            // Scores are sorted in descending order, most-moved bone first.
            scored.sort((a, b) -> Double.compare(b[0], a[0]));

            StringBuilder sb = new StringBuilder();
            int shown = 0;
            for (double[] s : scored) {
                // Because the list is sorted, the first score below 1e-4 ends the loop. The
                // post-increment lets exactly five entries through.
                if (s[0] < 1.0e-4 || shown++ >= 5) break;
                int bone = (int) s[1];
                if (sb.length() > 0) sb.append(", ");
                sb.append(names.get(bone)).append('=')
                  .append(String.format(Locale.ROOT, "%.4f", s[0]));
            }
            String id2 = String.valueOf(EntityType.m_20613_(entity.m_6095_()));
            // An empty builder means no bone changed by 1e-4 or more since the previous sample.
            if (sb.length() == 0) {
                LOGGER.info("[MorphBone] {} ({} kemik): duran model — "
                        + "hicbir kemik oynamadi", id2, names.size());
            } else {
                LOGGER.info("[MorphBone] {} ({} kemik): OYNAYANLAR -> {}",
                        id2, names.size(), sb);
            }
        } catch (Throwable ignored) {
            // Gözlemci hiçbir yolda asla düşürmez.
        }
    }

    /**
     * The channel order here fixes the six-wide layout that the scoring loop indexes.
     */
    private static void addPart(List<String> names, List<Float> values,
                                String name, ModelPart part) {
        names.add(name);
        // Rotasyon ve pozisyon — kemik başına 6 kanal
        values.add(part.f_104203_); // xRot
        values.add(part.f_104204_); // yRot
        values.add(part.f_104205_); // zRot
        values.add(part.f_104200_); // x
        values.add(part.f_104201_); // y
        values.add(part.f_104202_); // z
    }

    /** Model sınıfındaki ModelPart (ve ModelPart[]) alanları — üst sınıflar dâhil. */
    private static List<Field> partsOf(Class<?> modelClass) {
        List<Field> out = new ArrayList<>();
        // Walks up the superclasses so inherited part fields are found, stopping before Object.
        for (Class<?> c = modelClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Class<?> t = f.getType();
                // Accepts `ModelPart` subclasses and arrays of them; other field types are
                // ignored.
                boolean part = ModelPart.class.isAssignableFrom(t)
                        || (t.isArray() && ModelPart.class.isAssignableFrom(t.getComponentType()));
                if (!part) continue;
                try {
                    // If access cannot be granted, the field is left out of the cached list.
                    f.setAccessible(true);
                } catch (Throwable ignored) {
                    continue; // erişilemez alanı atla
                }
                out.add(f);
            }
        }
        return out;
    }
}
