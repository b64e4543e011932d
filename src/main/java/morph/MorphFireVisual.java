package morph;

import net.minecraft.world.entity.player.Player;

/**
 * Ateşten etkilenmeyen morph'larda kalan yanma görüntüsünü siler: hasar iptal edilse de
 * kalan ateş süresi ve eşlenen "yanıyor" bayrağı alevi göstermeye devam ederdi.
 */
public final class MorphFireVisual {

    private MorphFireVisual() {}

    public static void clear(Player player) {
        if (player == null) return;
        if (player.m_20094_() > 0) player.m_7311_(0);
        player.m_146868_(false);
    }
}
