package morph;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

public final class SecurityCraftIdentityStore {

    private SecurityCraftIdentityStore() {}

    /**
     * Sunucu tarafında shifted oyuncuların morph identity'si.
     * Key: oyuncu UUID'si.
     */
    private static final ConcurrentHashMap<UUID, PlayerMorphData> MORPHED_IDENTITIES = new ConcurrentHashMap<>();

    public static PlayerMorphData getMorphIdentity(UUID playerUuid) {
        return playerUuid == null ? null : MORPHED_IDENTITIES.get(playerUuid);
    }

    public static void registerMorphIdentity(UUID playerUuid, PlayerMorphData morph) {
        if (playerUuid == null) return;
        // Registering null is how an identity is cleared.
        if (morph == null) MORPHED_IDENTITIES.remove(playerUuid);
        else MORPHED_IDENTITIES.put(playerUuid, morph);
    }

    /**
     * Capability'deki aktif morph'u oyuncu entity'sinden okur; yoksa kayıtlı identity'ye bakar.
     * Sonuç: {uuid, isim} ya da morph yoksa null.
     */
    public static String[] resolveMorphIdentity(Player player) {
        if (player == null) return null;
        try {
            PlayerMorphData morph = null;
            try {
                morph = player.getCapability(MorphCapabilityProvider.MORPH_CAP).resolve()
                    .map(cap -> cap.getCurrentPlayerMorph()).orElse(null);
            } catch (Throwable ignored) {}
            // The live capability wins. The stored identity is used only when the capability gives
            // no morph or throws.
            if (morph == null) {
                morph = getMorphIdentity(player.m_20148_());
            }
            if (morph == null) return null;

            String name = morph.getPlayerName();
            UUID uuid = morph.getPlayerUUID();
            // If only one of name and UUID is set, the other is taken from the player itself.
            if (name == null && uuid == null) return null;
            return new String[] {
                uuid != null ? uuid.toString() : player.m_20148_().toString(),
                name != null ? name : player.m_7755_().getString()
            };
        } catch (Throwable t) {
            return null;
        }
    }
}
