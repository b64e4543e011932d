package morph.mixin;

import morph.MorphFrostAbilityGate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * IceBreathAbility.checkIceCrystal: MorphFrostAbilityGate izin verirse
 * buz kristali kontrolü başarılı sayılır.
 */
@Mixin(targets = "com.bobmowzie.mowziesmobs.server.ability.abilities.player.IceBreathAbility")
public abstract class MowzieIceCrystalGateMixin {

    @Inject(method = "checkIceCrystal", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void morphosof$frostBreathCrystalGate(CallbackInfoReturnable<Boolean> cir) {
        if (MorphFrostAbilityGate.allowsCrystalBypass(this)) {
            cir.setReturnValue(Boolean.TRUE);
        }
    }
}
