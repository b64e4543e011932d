/*
 * Surrounds VillagerBrain.getMemoriesForPlayer with an identity scope for the given player, pushed
 * on entry and popped on return. The hooks are not cancellable and set no value, so the memories
 * returned are whatever the original lookup produces under that scope.
 */
package morph.mixin;

import morph.McaSupport;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "forge.net.conczin.mca.entity.ai.brain.VillagerBrain")
public abstract class McaVillagerBrainMixin {

    @Inject(method = "getMemoriesForPlayer", at = @At("HEAD"), remap = false, require = 0)
    private void morphosof$mcaPushMemoriesScope(
        Player player,
        CallbackInfoReturnable<Object> cir
    ) {
        // The push precedes the original lookup, so the whole lookup runs inside the scope.
        McaSupport.pushIdentityScope(player);
    }

    @Inject(method = "getMemoriesForPlayer", at = @At("RETURN"), remap = false, require = 0)
    private void morphosof$mcaPopMemoriesScope(
        Player player,
        CallbackInfoReturnable<Object> cir
    ) {
        // This pops the scope once the memories have been computed, pairing with the push above.
        McaSupport.popIdentityScope();
    }
}
