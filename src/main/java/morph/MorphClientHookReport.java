package morph;

/**
 * İstemci mixin kancalarının hedef sınıflarda uygulanıp uygulanmadığını raporlar
 * (MorphHookReport'un istemci karşılığı; istemci kurulumunda bir kez çağrılır).
 */
public final class MorphClientHookReport {

    private static final MorphHookReport.Hook[] CLIENT_HOOKS = {
            new MorphHookReport.Hook("CameraMixin", "net.minecraft.client.Camera",
                    "morphosof$thirdPersonDistance", "ucuncu sahis mesafesi morph boyutuyla olceklenir"),
            new MorphHookReport.Hook("CameraMixin", "net.minecraft.client.Camera",
                    "morphosof$eyePointOnHead", "kamera ejderhanin kafasindaki goz noktasina tasinir"),
            new MorphHookReport.Hook("AbstractClientPlayerMixin", "net.minecraft.client.player.AbstractClientPlayer",
                    "morphosof$getModelName", "oyuncu formu ince/genis modeli kullanir"),
            new MorphHookReport.Hook("MorphInventoryPreviewMixin", "net.minecraft.client.gui.screens.inventory.InventoryScreen",
                    "morphosof$guiPreviewBegin", "envanter onizlemesi MorphGuiPreview ile sarilir"),
            new MorphHookReport.Hook("EntityRendererShadowAccessor", "net.minecraft.client.renderer.entity.EntityRenderer",
                    "morphosof$setShadowRadius", "morph cizilince oyuncunun kendi golgesi bastirilir"),
            new MorphHookReport.Hook("ScBlockDigBypassMixin", "net.minecraft.client.multiplayer.MultiPlayerGameMode",
                    "morphosof$bypassScOwnerDig", "taklit edilen SecurityCraft sahibinin blogu kazilabilir"),
    };

    private MorphClientHookReport() {}

    public static void report() {
        MorphHookReport.report("istemci", CLIENT_HOOKS);
    }
}
