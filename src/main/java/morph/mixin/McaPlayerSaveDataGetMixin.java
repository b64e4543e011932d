/*
 * Lets the static PlayerSaveData.get(ServerPlayer) return the object from
 * McaSupport.identitySaveData instead of the player's own record, when that object is non-null.
 * The hook is static because the target is static. It is typed as Object because the target class
 * is not on the compile path. Any Throwable falls back to the original get.
 */
package morph.mixin;

import morph.McaSupport;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "forge.net.conczin.mca.server.world.data.PlayerSaveData")
public abstract class McaPlayerSaveDataGetMixin {

    @Inject(
        method = "get(Lnet/minecraft/server/level/ServerPlayer;)Lforge/net/conczin/mca/server/world/data/PlayerSaveData;",
        at = @At("HEAD"),
        cancellable = true,
        remap = false,
        require = 0
    )
    private static void morphosof$identitySaveData(
        ServerPlayer player,
        CallbackInfoReturnable<Object> cir
    ) {
        // Errors are swallowed so that a failed lookup never breaks the original call.
        try {
            Object data = McaSupport.identitySaveData(player);
            if (data != null) {
                cir.setReturnValue(data);
            }
        } catch (Throwable ignored) {
        }
    }
}
