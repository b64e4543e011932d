/*
 * Wraps BreedableRelationship.handleSpecialCaseGift in an identity scope for the giving server
 * player. The hooks are not cancellable and set no value, so the boolean result of the gift
 * handling is left as the original computes it.
 */
package morph.mixin;

import morph.McaSupport;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "forge.net.conczin.mca.entity.ai.BreedableRelationship")
public abstract class McaRelationshipGiftMixin {

    @Inject(method = "handleSpecialCaseGift", at = @At("HEAD"), remap = false, require = 0)
    private void morphosof$mcaPushRingScope(
        ServerPlayer player,
        ItemStack stack,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // The stack parameter is present only to match the target signature and is not used.
        McaSupport.pushIdentityScope(player);
    }

    @Inject(method = "handleSpecialCaseGift", at = @At("RETURN"), remap = false, require = 0)
    private void morphosof$mcaPopRingScope(
        ServerPlayer player,
        ItemStack stack,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // This pop pairs with the HEAD push so the scope ends when the gift handling returns.
        McaSupport.popIdentityScope();
    }
}
