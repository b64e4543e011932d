/*
 * Places five proposal and marriage methods of ServerInteractionManager inside identity scopes,
 * each pushed at HEAD and popped at RETURN. sendProposal, acceptProposal and rejectProposal scope
 * the sender, not the target. listProposals and endMarriage scope their one player. No hook
 * cancels or changes a result, so the original methods always run. Each method's push must stay
 * paired with its pop.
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
@Mixin(targets = "forge.net.conczin.mca.server.ServerInteractionManager")
public abstract class McaServerInteractionManagerMixin {

    @Inject(method = "sendProposal", at = @At("HEAD"), remap = false, require = 0)
    private void morphosof$scopeSendProposal(ServerPlayer sender, ServerPlayer target, CallbackInfo ci) {
        // Only the sender is scoped; the target player runs under no scope pushed here.
        McaSupport.pushIdentityScope(sender);
    }

    @Inject(method = "sendProposal", at = @At("RETURN"), remap = false, require = 0)
    private void morphosof$unscopeSendProposal(ServerPlayer sender, ServerPlayer target, CallbackInfo ci) {
        // This closes the sendProposal scope. Removing one half of a pair would leave pushes and
        // pops unbalanced.
        McaSupport.popIdentityScope();
    }

    @Inject(method = "acceptProposal", at = @At("HEAD"), remap = false, require = 0)
    private void morphosof$scopeAcceptProposal(ServerPlayer sender, ServerPlayer target, CallbackInfo ci) {
        // For acceptProposal the scope again follows the sender parameter, as the parameter order
        // matches sendProposal.
        McaSupport.pushIdentityScope(sender);
    }

    @Inject(method = "acceptProposal", at = @At("RETURN"), remap = false, require = 0)
    private void morphosof$unscopeAcceptProposal(ServerPlayer sender, ServerPlayer target, CallbackInfo ci) {
        McaSupport.popIdentityScope();
    }

    @Inject(method = "rejectProposal", at = @At("HEAD"), remap = false, require = 0)
    private void morphosof$scopeRejectProposal(ServerPlayer sender, ServerPlayer target, CallbackInfo ci) {
        // rejectProposal follows the same sender-only rule as the two methods above.
        McaSupport.pushIdentityScope(sender);
    }

    @Inject(method = "rejectProposal", at = @At("RETURN"), remap = false, require = 0)
    private void morphosof$unscopeRejectProposal(ServerPlayer sender, ServerPlayer target, CallbackInfo ci) {
        McaSupport.popIdentityScope();
    }

    @Inject(method = "listProposals", at = @At("HEAD"), remap = false, require = 0)
    private void morphosof$scopeListProposals(ServerPlayer player, CallbackInfo ci) {
        // listProposals takes a single player, and that player is the one scoped.
        McaSupport.pushIdentityScope(player);
    }

    @Inject(method = "listProposals", at = @At("RETURN"), remap = false, require = 0)
    private void morphosof$unscopeListProposals(ServerPlayer player, CallbackInfo ci) {
        McaSupport.popIdentityScope();
    }

    @Inject(method = "endMarriage", at = @At("HEAD"), remap = false, require = 0)
    private void morphosof$scopeEndMarriage(ServerPlayer player, CallbackInfo ci) {
        // endMarriage likewise scopes its single player for the whole call.
        McaSupport.pushIdentityScope(player);
    }

    @Inject(method = "endMarriage", at = @At("RETURN"), remap = false, require = 0)
    private void morphosof$unscopeEndMarriage(ServerPlayer player, CallbackInfo ci) {
        // This is the last pop, matching the endMarriage push.
        McaSupport.popIdentityScope();
    }
}
