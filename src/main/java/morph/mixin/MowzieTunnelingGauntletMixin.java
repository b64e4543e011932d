package morph.mixin;

import morph.MowzieGauntletGate;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * TunnelingAbility'nin eldiven kontrollerini MowzieGauntletGate üzerinden
 * atlatır: damageGauntlet, ayrıca tickUsing ve canContinueUsing içindeki
 * {@code ItemStack.m_41720_()} sorguları.
 */
@Mixin(targets = "com.bobmowzie.mowziesmobs.server.ability.abilities.player.geomancy.TunnelingAbility")
public abstract class MowzieTunnelingGauntletMixin {

    @Inject(method = "damageGauntlet", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void morphosof$sculptorGauntlet(CallbackInfoReturnable<Boolean> cir) {
        if (MowzieGauntletGate.bypassesGauntlet(this)) {
            cir.setReturnValue(Boolean.TRUE);
        }
    }

    @Redirect(
        method = "tickUsing",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;m_41720_()Lnet/minecraft/world/item/Item;"),
        remap = false, require = 0
    )
    private Item morphosof$tunnelHoldingGauntlet(ItemStack stack) {
        Item override = MowzieGauntletGate.gauntletOverride(this);
        return override != null ? override : stack.m_41720_();
    }

    @Redirect(
        method = "canContinueUsing",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;m_41720_()Lnet/minecraft/world/item/Item;"),
        remap = false, require = 0
    )
    private Item morphosof$tunnelKeepGauntlet(ItemStack stack) {
        Item override = MowzieGauntletGate.gauntletOverride(this);
        return override != null ? override : stack.m_41720_();
    }

    /**
     * tickUsing içindeki ilk boolean yerel değişken, eldiven geçersiz
     * kılması varken true yapılır.
     */
    @ModifyVariable(method = "tickUsing", at = @At(value = "STORE", ordinal = 0), remap = false, require = 0)
    private boolean morphosof$tunnelHoldingGauntletLocal(boolean original) {
        if (MowzieGauntletGate.gauntletOverride(this) != null) {
            return true;
        }
        return original;
    }
}
