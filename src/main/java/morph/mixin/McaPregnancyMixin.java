/*
 * Brackets Pregnancy.procreate with an identity scope for the spouse entity. The scope is pushed
 * on entry and popped on return, and procreate itself is never cancelled.
 */
package morph.mixin;

import morph.McaSupport;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "forge.net.conczin.mca.entity.ai.Pregnancy")
public abstract class McaPregnancyMixin {

    @Inject(method = "procreate", at = @At("HEAD"), remap = false, require = 0)
    private void morphosof$procreateScope(Entity spouse, CallbackInfo ci) {
        // The spouse is passed as a plain Entity, so the scope is keyed on whatever entity
        // procreate receives.
        McaSupport.pushIdentityScope(spouse);
    }

    @Inject(method = "procreate", at = @At("RETURN"), remap = false, require = 0)
    private void morphosof$procreateScopeEnd(Entity spouse, CallbackInfo ci) {
        McaSupport.popIdentityScope();
    }
}
