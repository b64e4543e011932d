package morph;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

/**
 * Yerel oyuncunun morph'una göre vanilya üçüncü şahıs mesafesinin (4.0) çarpanı:
 * ayar master'ı × {@link MorphCameraProfile#multiplier}. Morph yokken 1.0.
 */
public final class MorphCameraDistance {

    private MorphCameraDistance() {}

    public static double scale() {
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc == null ? null : mc.f_91074_;
        IMorphCapability cap = player == null ? null
                : player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null || (cap.getCurrentMorph() == null && cap.getCurrentPlayerMorph() == null)) return 1.0;
        float[] size = morphSize(player, cap);
        return master() * MorphCameraProfile.multiplier(size[0], size[1], maxScale(), morphId(cap), overrides());
    }

    /** Morph'un kayıt id'si; oyuncu formu için minecraft:player. */
    static String morphId(IMorphCapability cap) {
        EntityType<?> type = cap.getCurrentPlayerMorph() != null ? EntityType.f_20532_ : cap.getCurrentMorph();
        ResourceLocation id = type == null ? null : EntityType.m_20613_(type);
        return id == null ? "minecraft:player" : id.toString();
    }

    /** {genişlik, yükseklik}: oyuncudaki morph verisi, yoksa türün kayıt boyutu. */
    static float[] morphSize(Player player, IMorphCapability cap) {
        float w = player.getPersistentData().m_128457_("morph_width");
        float h = player.getPersistentData().m_128457_("morph_height");
        if (w > 0.0F && h > 0.0F && cap.getCurrentPlayerMorph() == null) return new float[] {w, h};
        EntityType<?> type = cap.getCurrentPlayerMorph() != null ? EntityType.f_20532_ : cap.getCurrentMorph();
        EntityDimensions dims = type == null ? EntityType.f_20532_.m_20680_() : type.m_20680_();
        return new float[] {dims.f_20377_, dims.f_20378_};
    }

    static double master() {
        try {
            return Config.THIRD_PERSON_DISTANCE_SCALE.get();
        } catch (Throwable t) {
            return 1.0;
        }
    }

    static double maxScale() {
        try {
            return Config.THIRD_PERSON_MAX_SCALE.get();
        } catch (Throwable t) {
            return 3.0;
        }
    }

    static List<String> overrides() {
        List<String> out = new ArrayList<>();
        try {
            for (String e : Config.THIRD_PERSON_DISTANCE_OVERRIDES.get()) if (e != null) out.add(e);
        } catch (Throwable ignored) {
        }
        return out;
    }
}
