package morph.mixin;

import morph.MorphHeldStill;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sahte (morph) Frostmaw için doRoarEffects çağrısını iptal eder.
 */
@Mixin(targets = "com.bobmowzie.mowziesmobs.server.entity.frostmaw.EntityFrostmaw")
public abstract class MowzieRoarPushShieldMixin {

    @Inject(method = "doRoarEffects", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void morphosof$noSelfRoarPush(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        if (MorphHeldStill.isFake(self)) {
            ci.cancel();
        }
    }
}
