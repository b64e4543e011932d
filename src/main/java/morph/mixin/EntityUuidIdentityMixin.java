package morph.mixin;

import java.util.UUID;

import morph.McaSupport;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Returns the scoped UUID supplied by {@link McaSupport#scopedEntityUuid} instead
 * of the entity's own UUID when one is available.
 */
@Mixin(Entity.class)
public abstract class EntityUuidIdentityMixin
{
    /**
     * Applies to every getUUID call on every entity. Null keeps the entity's own UUID.
     */
    @Inject(method = "getUUID", at = @At("HEAD"), cancellable = true)
    private void morphosof$mcaScopedUuid(CallbackInfoReturnable<UUID> cir)
    {
        UUID identity = McaSupport.scopedEntityUuid((Entity) (Object) this);
        if (identity != null) cir.setReturnValue(identity);
    }
}
