/*
 * Places InteractionDialogueInitMessage.receive inside an identity scope for the server player,
 * which is pushed on entry and popped on return.
 */
package morph.mixin;

import morph.McaSupport;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "forge.net.conczin.mca.network.c2s.InteractionDialogueInitMessage")
public abstract class McaInteractionDialogueInitMixin {

    /**
     * This is not cancellable, so the original receive always runs after the push.
     */
    @Inject(method = "receive", at = @At("HEAD"), remap = false, require = 0)
    private void morphosof$mcaPushDialogueScope(ServerPlayer player, CallbackInfo ci) {
        McaSupport.pushIdentityScope(player);
    }

    /**
     * This closes the scope opened at HEAD. Pushes and pops are expected to pair exactly.
     */
    @Inject(method = "receive", at = @At("RETURN"), remap = false, require = 0)
    private void morphosof$mcaPopDialogueScope(ServerPlayer player, CallbackInfo ci) {
        McaSupport.popIdentityScope();
    }
}
