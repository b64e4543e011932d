package morph;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.slf4j.Logger;

/**
 * First-person arm placement per morph, read from assets/morphosof/hand_info.json:
 * an object of entity id (or "default") to HandInfoData fields.
 */
public final class HandInfoLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String FILE = "/assets/morphosof/hand_info.json";

    private static final Map<String, HandInfoData> DATA = new HashMap<>();
    private static HandInfoData fallback = new HandInfoData();

    private HandInfoLoader() {}

    /** Arm pivots in model units; used for the morph's HumanoidModel arms. */
    public static class HandInfoData {
        public boolean useHumanoidArms = true;
        public float rightArmX = -5.0F, rightArmY = 2.0F, rightArmZ = 0.0F;
        public float leftArmX = 5.0F, leftArmY = 2.0F, leftArmZ = 0.0F;
        public float scale = 1.0F;
    }

    public static void loadAll() {
        DATA.clear();
        try (InputStream in = HandInfoLoader.class.getResourceAsStream(FILE)) {
            if (in == null) {
                LOGGER.warn("[Morph] {} not found, using default arms", FILE);
                return;
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                Map<String, HandInfoData> read = new Gson().fromJson(reader, new TypeToken<Map<String, HandInfoData>>() {}.getType());
                if (read != null) DATA.putAll(read);
            }
        } catch (Exception e) {
            LOGGER.warn("[Morph] could not read {}: {}", FILE, e.toString());
        }
        HandInfoData def = DATA.remove("default");
        fallback = def != null ? def : new HandInfoData();
        LOGGER.info("[Morph] hand info loaded for {} morphs", DATA.size());
    }

    /** Never null: the type's entry, else the default. */
    public static HandInfoData get(EntityType<?> type) {
        ResourceLocation rl = type == null ? null : EntityType.m_20613_(type);
        HandInfoData data = rl == null ? null : DATA.get(rl.toString());
        return data != null ? data : fallback;
    }
}
