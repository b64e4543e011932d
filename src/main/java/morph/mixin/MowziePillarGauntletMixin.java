package morph.mixin;

import morph.MowzieGauntletGate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * SpawnPillarAbility.damageGauntlet: MowzieGauntletGate izin verirse
 * eldiven kontrolü başarılı sayılır.
 */
@Mixin(targets = "com.bobmowzie.mowziesmobs.server.ability.abilities.player.geomancy.SpawnPillarAbility")
public abstract class MowziePillarGauntletMixin {

    @Inject(method = "damageGauntlet", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void morphosof$sculptorGauntlet(CallbackInfoReturnable<Boolean> cir) {
        if (MowzieGauntletGate.bypassesGauntlet(this)) {
            cir.setReturnValue(Boolean.TRUE);
        }
    }
}
