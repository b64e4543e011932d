/*
 * Makes both relative checks on FamilyTreeNode report "not related" for any UUID that
 * McaSupport.liftRelativeBlock flags. Both hooks apply the same rule. @Pseudo with require = 0
 * means nothing is applied when the target class is not present.
 */
package morph.mixin;

import java.util.UUID;

import morph.McaSupport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "forge.net.conczin.mca.server.world.data.FamilyTreeNode")
public abstract class McaFamilyTreeNodeMixin {

    @Inject(
        method = "isRelative",
        at = @At("HEAD"),
        cancellable = true,
        remap = false,
        require = 0
    )
    private void morphosof$mcaLiftRelative(UUID other, CallbackInfoReturnable<Boolean> cir) {
        // When this is false, the original isRelative body runs unchanged.
        if (McaSupport.liftRelativeBlock(other)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(
        method = "isBloodRelative",
        at = @At("HEAD"),
        cancellable = true,
        remap = false,
        require = 0
    )
    private void morphosof$mcaLiftBloodRelative(UUID other, CallbackInfoReturnable<Boolean> cir) {
        // This is the same rule as isRelative, so a flagged UUID counts as neither a relative nor
        // a blood relative.
        if (McaSupport.liftRelativeBlock(other)) {
            cir.setReturnValue(false);
        }
    }
}
