package morph.mixin;

import morph.McaSupport;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * MCA köylü komutları (VillagerCommandHandler.handle) işlenirken komutu
 * veren oyuncu için bir kimlik kapsamı açar ve dönüşte kapatır.
 */
@Pseudo
@Mixin(targets = "forge.net.conczin.mca.entity.interaction.VillagerCommandHandler")
public abstract class McaVillagerCommandHandlerMixin {

    @Inject(method = "handle", at = @At("HEAD"), remap = false, require = 0)
    private void morphosof$mcaPushCommandScope(ServerPlayer player, String command, CallbackInfoReturnable<Boolean> cir) {
        McaSupport.pushIdentityScope(player);
    }

    @Inject(method = "handle", at = @At("RETURN"), remap = false, require = 0)
    private void morphosof$mcaPopCommandScope(ServerPlayer player, String command, CallbackInfoReturnable<Boolean> cir) {
        McaSupport.popIdentityScope();
    }
}
