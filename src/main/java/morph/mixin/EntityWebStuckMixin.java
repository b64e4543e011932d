/*
 * Runs at the start of the vanilla stuck-in-block handling and stops it only when three checks
 * pass in order: the entity is a player, the block is a web, and the player is web-immune.
 */
package morph.mixin;

import morph.WebWalkImmunity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels the cobweb slowdown applied through {@code Entity.makeStuckInBlock} for
 * players that {@link morph.WebWalkImmunity} reports as immune to webs.
 */
@Mixin(Entity.class)
public abstract class EntityWebStuckMixin
{
    /**
     * Cancelling at HEAD skips the whole vanilla body, so no slowing multiplier is stored for that
     * tick.
     */
    @Inject(method = "makeStuckInBlock", at = @At("HEAD"), cancellable = true)
    private void morphosof$noWebStuck(BlockState state, Vec3 multiplier, CallbackInfo ci)
    {
        // Other entities, mobs included, keep the vanilla web slowdown.
        if (!((Object) this instanceof Player player)) return;
        // Other blocks that slow movement through this method still apply their slowdown.
        if (state == null || !(state.m_60734_() instanceof WebBlock)) return;
        if (WebWalkImmunity.isImmuneToWeb(player))
            ci.cancel();
    }
}
