package morph.mixin;

import morph.MorphGuiPreview;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Envanter ekranındaki (InventoryScreen) varlık çizimini
 * MorphGuiPreview.begin/end ile sarar.
 *
 * require=0: hedef metot bulunamazsa injection sessizce atlanır.
 */
@Mixin(InventoryScreen.class)
public abstract class MorphInventoryPreviewMixin {

    @Inject(method = "renderEntityInInventory", at = @At("HEAD"), require = 0)
    private static void morphosof$guiPreviewBegin(GuiGraphics graphics, int x, int y, int scale,
                                                  Quaternionf rotation, Quaternionf overrideCameraAngle,
                                                  LivingEntity entity, CallbackInfo ci) {
        MorphGuiPreview.begin();
    }

    @Inject(method = "renderEntityInInventory", at = @At("RETURN"), require = 0)
    private static void morphosof$guiPreviewEnd(GuiGraphics graphics, int x, int y, int scale,
                                                Quaternionf rotation, Quaternionf overrideCameraAngle,
                                                LivingEntity entity, CallbackInfo ci) {
        MorphGuiPreview.end();
    }
}
