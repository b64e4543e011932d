package morph;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Client-only check kept in its own class so that client classes are only loaded
 * when it is actually called from a client-side branch.
 */
final class MorphPartPickGuard {

    private MorphPartPickGuard() {}

    /** True when {@code ownerId} is the entity id of the local player. */
    static boolean ownedByLocalPlayer(int ownerId) {
        // With no local player yet, no id matches and the result is false.
        LocalPlayer self = Minecraft.m_91087_().f_91074_;
        return self != null && self.m_19879_() == ownerId;
    }
}
