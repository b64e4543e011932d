/*
 * Replaces a Player's name, display name and scoreboard name with the string from
 * McaSupport.scopedIdentityName whenever it is non-null. Otherwise each getter runs as vanilla.
 * The three hooks differ only in return type. The first two wrap the string with
 * Component.m_237113_, and the third returns it raw. Other mixins in this package bracket calls
 * with pushIdentityScope and popIdentityScope.
 */
package morph.mixin;

import morph.McaSupport;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class McaIdentityNameMixin {

    /**
     * Returns the scoped MCA identity name in place of the player's name when
     * one is available; otherwise the vanilla name is used.
     */
    @Inject(method = "getName", at = @At("HEAD"), cancellable = true)
    private void morphosof$mcaIdentityName(CallbackInfoReturnable<Component> cir) {
        // The cast through Object is needed because the mixin class is not a Player at compile
        // time.
        String name = McaSupport.scopedIdentityName((Player) (Object) this);
        if (name != null) {
            cir.setReturnValue(Component.m_237113_(name));
        }
    }

    @Inject(method = "getDisplayName", at = @At("HEAD"), cancellable = true)
    private void morphosof$mcaIdentityDisplayName(CallbackInfoReturnable<Component> cir) {
        String name = McaSupport.scopedIdentityName((Player) (Object) this);
        if (name != null) {
            cir.setReturnValue(Component.m_237113_(name));
        }
    }

    /**
     * Scoreboard names are plain strings, so no Component wrapping is applied here.
     */
    @Inject(method = "getScoreboardName", at = @At("HEAD"), cancellable = true)
    private void morphosof$mcaIdentityScoreboardName(CallbackInfoReturnable<String> cir) {
        String name = McaSupport.scopedIdentityName((Player) (Object) this);
        if (name != null) {
            cir.setReturnValue(name);
        }
    }
}
