package morph.mixin;

import morph.MorphHeldStill;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sahte (morph) Mowzie varlıkları için repelEntities çağrısını iptal eder.
 */
@Mixin(targets = {
    "com.bobmowzie.mowziesmobs.server.entity.MowzieEntity",
    "com.bobmowzie.mowziesmobs.server.entity.frostmaw.EntityFrostmaw",
    "com.bobmowzie.mowziesmobs.server.entity.wroughtnaut.EntityWroughtnaut"
})
public abstract class MowzieRepelEntitiesMixin {

    @Inject(method = "repelEntities(FFFF)V", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void morphosof$noSelfShove(float x, float y, float z, float radius, CallbackInfo ci) {
        if (MorphHeldStill.isFake((Entity) (Object) this)) {
            ci.cancel();
        }
    }
}
