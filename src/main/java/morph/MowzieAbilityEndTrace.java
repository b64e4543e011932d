package morph;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kurulu (armed) iken, bir Mowzie yeteneği kapatıldığında çağıran yığın
 * izini loglar.
 */
public final class MowzieAbilityEndTrace {

    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    /**
     * Volatile so that arm or disarm on one thread is seen by note on another without locking.
     */
    private static volatile boolean armed;

    private MowzieAbilityEndTrace() {}

    public static void arm() {
        armed = true;
    }

    public static void disarm() {
        armed = false;
    }

    /**
     * Yetenek kapatıldı → çağıran yığın izini tek satırda bas (en fazla 16
     * çerçeve). Hatalar yutulur.
     */
    public static void note(Object ability) {
        // Returns before any stack capture, so a disarmed trace costs only this check.
        if (!armed || ability == null) return;
        try {
            StringBuilder frames = new StringBuilder();
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            int shown = 0;
            // 0 = getStackTrace, 1 = note; çağıranlardan başla
            for (int i = 2; i < st.length && shown < 16; i++) {
                String cls = st[i].getClassName();
                // Skipped frames do not count toward the 16-frame limit.
                if (cls.startsWith("java.lang.Thread")) continue;
                if (frames.length() > 0) frames.append(" <- ");
                // Keeps the text after the last dot, so net.a.Bar becomes Bar. A name with no dot
                // is kept whole because lastIndexOf gives -1.
                frames.append(cls.substring(cls.lastIndexOf('.') + 1))
                      .append('.').append(st[i].getMethodName());
                shown++;
            }
            LOGGER.info("[MorphSCU] YETENEK KAPATILDI: {} | iz={}",
                    ability.getClass().getSimpleName(), frames);
        } catch (Throwable ignored) {
            // İz cihazı asla düşürmez.
        }
    }
}
