package morph.mixin;

import morph.MowzieAbilityEndTrace;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ability.end: a Mowzie ability is being closed; hands it to
 * MowzieAbilityEndTrace, which logs the calling stack only while armed
 * (during the Sculptor probe).
 */
@Mixin(targets = "com.bobmowzie.mowziesmobs.server.ability.Ability", remap = false)
public abstract class MowzieAbilityEndMixin {

    @Inject(method = "end", at = @At("HEAD"), remap = false, require = 0)
    private void morphosof$traceEnd(CallbackInfo ci) {
        MowzieAbilityEndTrace.note(this);
    }
}
