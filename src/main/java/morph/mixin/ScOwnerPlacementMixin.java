package morph.mixin;

import morph.MorphCapabilityProvider;
import morph.PlayerMorphData;

import net.geforcemods.securitycraft.api.IOwnable;
import net.geforcemods.securitycraft.api.OwnableBlockEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * SecurityCraft {@link IOwnable#setOwner(String, String)} çağrısında, verilen
 * UUID morph altındaki bir oyuncuya aitse sahibi taklit edilen oyuncu
 * olarak yazar.
 */
@Pseudo
@Mixin(value = OwnableBlockEntity.class, remap = false)
public abstract class ScOwnerPlacementMixin {

    /** Kendi setOwner çağrımızın yeniden yakalanmasını önler. */
    private static final ThreadLocal<Boolean> REWRITING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    @Inject(method = "setOwner(Ljava/lang/String;Ljava/lang/String;)V",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void morphosof$rewritePlacementOwner(String uuid, String name, CallbackInfo ci) {
        if (Boolean.TRUE.equals(REWRITING.get())) return; // kendi yazımımız
        try {
            PlayerMorphData morph = findMorphByRealUuid(uuid);
            if (morph == null || morph.getPlayerUUID() == null || morph.getPlayerName() == null) {
                return; // morph'ta değil
            }
            REWRITING.set(Boolean.TRUE);
            try {
                ((IOwnable) this).setOwner(morph.getPlayerUUID().toString(), morph.getPlayerName());
            } finally {
                REWRITING.set(Boolean.FALSE);
            }
            ci.cancel(); // asıl sahip yazımını atla
        } catch (Throwable ignored) {}
    }

    private static PlayerMorphData findMorphByRealUuid(String realUuid) {
        if (realUuid == null || realUuid.isEmpty()) return null;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!realUuid.equalsIgnoreCase(player.m_20148_().toString())) continue;
            try {
                PlayerMorphData morph = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                        .resolve().map(cap -> cap.getCurrentPlayerMorph()).orElse(null);
                if (morph != null) return morph;
            } catch (Throwable ignored) {}
        }
        return null;
    }
}
