package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/**
 * {@code /morphadmin camdebug}: yerel oyuncunun kamera mesafesi ve göz noktası (sohbet satırları).
 */
public final class MorphCameraReport {

    private MorphCameraReport() {}

    public static List<String> build() {
        List<String> out = new ArrayList<>();
        out.add("§8§m                                        ");
        out.add("§b[MorphCam] §fucuncu sahis kamera raporu");
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc == null ? null : mc.f_91074_;
        if (player == null) {
            out.add("§cDunyada degilsin (once bir dunyaya gir).");
            return out;
        }
        IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null || (cap.getCurrentMorph() == null && cap.getCurrentPlayerMorph() == null)) {
            out.add("§7Morph: §fyok§7 -> vanilya mesafe §f4.00§7 blok (carpan 1.00)");
            return out;
        }
        String id = MorphCameraDistance.morphId(cap);
        float[] size = MorphCameraDistance.morphSize(player, cap);
        double scale = MorphCameraDistance.scale();
        out.add("§bMorph§7: §f" + id);
        out.add("§7  " + MorphCameraProfile.describe(id, size[0], size[1], MorphCameraDistance.master(),
                MorphCameraDistance.maxScale(), MorphCameraDistance.overrides(), 4.0));
        out.add(String.format(Locale.ROOT, "§bKamera§7: carpan §f%.2f§7 -> mesafe §f%.2f§7 blok", scale, 4.0 * scale));
        out.add(String.format(Locale.ROOT, "§bGoz§7: yukseklik §f%.2f§7 | ayakta (saklanan) §f%.2f§7 | kafaya ileri §f%.2f",
                player.m_20192_(), MorphEyeHeight.standingEyeFor(player), MorphEyePoint.forwardOf(player)));
        return out;
    }
}
