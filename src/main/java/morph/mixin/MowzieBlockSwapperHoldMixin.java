package morph.mixin;

import morph.MorphTunnelHold;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mowzie blok değiştiricilerinin canRestoreBlock dönüşünü, morph tünel
 * tutuşu sürerken false yapar; böylece bloklar geri yüklenmez.
 */
@Mixin(targets = {
        "com.bobmowzie.mowziesmobs.server.entity.effects.EntityBlockSwapper",
        "com.bobmowzie.mowziesmobs.server.entity.effects.EntityBlockSwapper$EntityBlockSwapperSculptor",
        "com.bobmowzie.mowziesmobs.server.entity.effects.EntityBlockSwapper$EntityBlockSwapperTunneling"
})
public abstract class MowzieBlockSwapperHoldMixin {

    @Inject(method = "canRestoreBlock", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void morphosof$holdMorphTunnel(CallbackInfoReturnable<Boolean> cir) {
        MorphTunnelHold.markMixinApplied();
        if (!cir.getReturnValueZ()) {
            // Zaten geri yüklenmeyecek.
            return;
        }
        if (MorphTunnelHold.holdsForSwapper((Entity) (Object) this)) {
            cir.setReturnValue(Boolean.FALSE);
        }
    }
}
