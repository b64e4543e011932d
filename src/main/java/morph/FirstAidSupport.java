package morph;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

/**
 * FirstAid (mod id "firstaid") keeps its own per-body-part health. When it is loaded, the
 * morph leaves max health alone (see MorphAttributeHandler) and attribute changes keep the
 * player's current health; without it (as here) the change simply runs.
 */
public final class FirstAidSupport {
    private static final String FIRST_AID_MODID = "firstaid";
    private static Boolean present;

    private FirstAidSupport() {}

    /** Whether FirstAid is loaded (checked once, at common setup). */
    public static boolean isPresent() {
        if (present == null) {
            try { present = ModList.get() != null && ModList.get().isLoaded(FIRST_AID_MODID); }
            catch (Throwable ignored) { present = false; }
        }
        return present;
    }

    /** Runs an attribute change; with FirstAid the player's health is kept as it was. */
    public static void preserve(Player player, Runnable action) {
        if (player == null || !isPresent()) {
            action.run();
            return;
        }
        float health = player.m_21223_();
        action.run();
        player.m_21153_(Math.min(health, player.m_21233_()));
    }
}
