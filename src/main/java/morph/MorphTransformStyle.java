package morph;

import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/**
 * Oyuncu başına seçilen dönüşüm stili (0 Glitch, 1 Mutasyon, 2 Gölge, 3 Aura, 4 Aşırı Yük).
 * Seçim istemcide kalır ve oyun klasöründeki küçük bir dosyada saklanır; böylece zorunlu
 * ilk seçim ekranı yalnızca bir kez açılır. ShowcaseMode geçici bir stil dayatabilir.
 */
public final class MorphTransformStyle {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int STYLE_COUNT = 5;
    private static final String FILE = "config/morphosof-transform-style.properties";

    private static final Map<UUID, Integer> CHOSEN = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> OVERRIDE = new ConcurrentHashMap<>();
    private static volatile boolean loaded;

    private MorphTransformStyle() {}

    public static boolean isValid(int style) {
        return style >= 0 && style < STYLE_COUNT;
    }

    /** Seçilen stil; seçilmemişse 0. */
    public static int get(UUID playerId) {
        load();
        Integer s = playerId == null ? null : CHOSEN.get(playerId);
        return s != null ? s : 0;
    }

    /** Geçici stil varsa o, yoksa seçilen stil. */
    public static int getEffective(UUID playerId) {
        Integer o = playerId == null ? null : OVERRIDE.get(playerId);
        return o != null ? o : get(playerId);
    }

    public static boolean hasChosen(UUID playerId) {
        load();
        return playerId != null && CHOSEN.containsKey(playerId);
    }

    public static void set(UUID playerId, int style) {
        if (playerId == null || !isValid(style)) return;
        load();
        CHOSEN.put(playerId, style);
        save();
    }

    public static void setTemporaryOverride(UUID playerId, int style) {
        if (playerId != null && isValid(style)) OVERRIDE.put(playerId, style);
    }

    public static void clearTemporaryOverride(UUID playerId) {
        if (playerId != null) OVERRIDE.remove(playerId);
    }

    private static File file() {
        Minecraft mc = Minecraft.m_91087_();
        return mc == null || mc.f_91069_ == null ? null : new File(mc.f_91069_, FILE);
    }

    private static synchronized void load() {
        if (loaded) return;
        File f = file();
        if (f == null) return;
        loaded = true;
        if (!f.isFile()) return;
        Properties props = new Properties();
        try (Reader in = new FileReader(f)) {
            props.load(in);
            for (String key : props.stringPropertyNames()) {
                int style = Integer.parseInt(props.getProperty(key).trim());
                if (isValid(style)) CHOSEN.putIfAbsent(UUID.fromString(key), style);
            }
        } catch (Exception e) {
            LOGGER.warn("[MorphStyle] stil dosyasi okunamadi: {}", e.toString());
        }
    }

    private static synchronized void save() {
        File f = file();
        if (f == null) return;
        Properties props = new Properties();
        CHOSEN.forEach((id, style) -> props.setProperty(id.toString(), Integer.toString(style)));
        try {
            f.getParentFile().mkdirs();
            try (Writer out = new FileWriter(f)) {
                props.store(out, "morphosof transform style per player");
            }
        } catch (Exception e) {
            LOGGER.warn("[MorphStyle] stil dosyasi yazilamadi: {}", e.toString());
        }
    }
}
