package morph;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;

/**
 * GeckoLib canlısının animasyon dosyasındaki (assets/&lt;mod&gt;/animations/...animation.json)
 * klip adlarını okur ve bir eylem kategorisi için en uygun klibi {@link AnimationClipScore}
 * ile seçer. Dosya tür başına bir kez okunur; GeckoLib yoksa hiçbir şey okunmaz.
 */
public final class GeckoLibClipSource {

    private static final Logger LOGGER = LogUtils.getLogger();

    private record Source(ResourceLocation file, List<String> clips) {}

    private static final Source NONE = new Source(null, List.of());
    private static final Map<EntityType<?>, Source> CACHE = new ConcurrentHashMap<>();

    private GeckoLibClipSource() {}

    /** Kategori için dosyadaki en iyi klip; yoksa null. */
    public static String pickFor(LivingEntity fake, int category) {
        return AnimationClipScore.best(sourceOf(fake).clips(), category);
    }

    public static String describe(LivingEntity fake) {
        Source src = sourceOf(fake);
        return "klip dosyasi: " + (src.file() == null ? "bulunamadi" : src.file() + " (" + src.clips().size() + " klip)") + '\n';
    }

    public static String clipList(LivingEntity fake, int max) {
        List<String> clips = sourceOf(fake).clips();
        if (clips.isEmpty()) return "(yok)";
        List<String> shown = clips.subList(0, Math.min(Math.max(0, max), clips.size()));
        return String.join(", ", shown) + (clips.size() > shown.size() ? " ... (+" + (clips.size() - shown.size()) + ")" : "");
    }

    private static Source sourceOf(LivingEntity fake) {
        if (fake == null || !GeckoLibAnimationBridge.isGeckoAnimatable(fake)) return NONE;
        return CACHE.computeIfAbsent(fake.m_6095_(), GeckoLibClipSource::read);
    }

    private static Source read(EntityType<?> type) {
        ResourceLocation id = EntityType.m_20613_(type);
        Minecraft mc = Minecraft.m_91087_();
        if (id == null || mc == null) return NONE;
        for (String dir : new String[] {"animations/", "animations/entity/"}) {
            ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.m_135827_(), dir + id.m_135815_() + ".animation.json");
            try {
                Optional<Resource> res = mc.m_91098_().m_213713_(file);
                if (res.isEmpty()) continue;
                try (InputStream in = res.get().m_215507_()) {
                    JsonElement root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    JsonObject anims = root.getAsJsonObject().getAsJsonObject("animations");
                    return new Source(file, anims == null ? List.of() : new ArrayList<>(anims.keySet()));
                }
            } catch (Exception e) {
                LOGGER.warn("[MorphGecko] animasyon dosyasi okunamadi: {} ({})", file, e.toString());
            }
        }
        return NONE;
    }
}
