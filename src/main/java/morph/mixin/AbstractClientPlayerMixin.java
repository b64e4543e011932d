package morph.mixin;

import morph.MorphCapabilityProvider;
import morph.PlayerMorphData;
import morph.RenderHandler;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerMixin
{
    /**
     * Fake players use the model name stored for them; players in a player morph
     * report "slim" or "default" according to the morph's skin model.
     */
    @Inject(method = "getModelName", at = @At("HEAD"), cancellable = true)
    private void morphosof$getModelName(CallbackInfoReturnable<String> cir)
    {
        // The cast through Object is needed because the mixin class is not related to the target
        // type at compile time.
        AbstractClientPlayer self = (AbstractClientPlayer) (Object) this;

        // A fake-player model name, when present, takes precedence.
        String fakeModel = RenderHandler.getFakePlayerModelName(self.m_20148_());
        // A null name means no fake-player entry, so the lookup falls through to the morph check.
        if (fakeModel != null)
        {
            cir.setReturnValue(fakeModel);
            return;
        }

        // With no capability or no player morph, the vanilla model name is kept.
        self.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(morphCap -> {
            PlayerMorphData pm = morphCap.getCurrentPlayerMorph();
            if (pm != null)
            {
                String sm = pm.getSkinModel();
                // Matches regardless of case. Any other value, including null, reports "default".
                if ("slim".equalsIgnoreCase(sm))
                    cir.setReturnValue("slim");
                else
                    cir.setReturnValue("default");
            }
        });
    }
}
