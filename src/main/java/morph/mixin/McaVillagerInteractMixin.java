package morph.mixin;

import morph.McaSupport;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * MCA köylüsüyle etkileşimi (VillagerEntityMCA.m_6071_) ve konumlu
 * etkileşimi (VillagerEntityMCA.m_7111_) etkileşen oyuncunun kimlik
 * kapsamına alır.
 */
@Pseudo
@Mixin(targets = "forge.net.conczin.mca.entity.VillagerEntityMCA")
public abstract class McaVillagerInteractMixin {

    @Inject(method = "m_6071_", at = @At("HEAD"), remap = false, require = 0)
    private void morphosof$mcaPushInteractScope(Player player, InteractionHand hand, CallbackInfoReturnable<Object> cir) {
        McaSupport.pushIdentityScope(player);
    }

    @Inject(method = "m_6071_", at = @At("RETURN"), remap = false, require = 0)
    private void morphosof$mcaPopInteractScope(Player player, InteractionHand hand, CallbackInfoReturnable<Object> cir) {
        McaSupport.popIdentityScope();
    }

    @Inject(method = "m_7111_", at = @At("HEAD"), remap = false, require = 0)
    private void morphosof$mcaPushInteractAtScope(Player player, Vec3 pos, InteractionHand hand, CallbackInfoReturnable<Object> cir) {
        McaSupport.pushIdentityScope(player);
    }

    @Inject(method = "m_7111_", at = @At("RETURN"), remap = false, require = 0)
    private void morphosof$mcaPopInteractAtScope(Player player, Vec3 pos, InteractionHand hand, CallbackInfoReturnable<Object> cir) {
        McaSupport.popIdentityScope();
    }
}
