package morph;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * One-shot, per-thread flag marking that the morph's shadow was drawn for a player,
 * so the player's own shadow can be suppressed for that player once.
 */
public final class MorphPlayerShadow {

    /**
     * Holds at most one UUID per thread. The flag set on a render thread is invisible to other
     * threads.
     */
    private static final ThreadLocal<UUID> SUPPRESS_NEXT = new ThreadLocal<>();

    private MorphPlayerShadow() {}

    /** Call right after the morph shadow was drawn for this player. */
    public static void markMorphShadowDrawn(Player player) {
        if (player == null) return;
        try {
            // A second mark before consumption replaces the first one.
            SUPPRESS_NEXT.set(player.m_20148_());
        } catch (Throwable ignored) {}
    }

    /**
     * True (once, then the flag is consumed) iff this entity is the player that was marked.
     */
    public static boolean consumeSuppression(Entity entity) {
        UUID pending;
        try {
            pending = SUPPRESS_NEXT.get();
            if (pending == null) return false;
            // The flag is cleared even when the entity does not match, so a mismatched check
            // cancels the suppression.
            SUPPRESS_NEXT.remove(); // the flag only ever covers one check
        } catch (Throwable ignored) {
            return false;
        }
        // Non-player entities always return false, but they still consume the flag.
        return entity instanceof Player player
                && pending.equals(player.m_20148_());
    }
}
