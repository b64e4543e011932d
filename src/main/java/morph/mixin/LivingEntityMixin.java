/*
 * Adjusts LivingEntity behaviour for morph features. It holds item-use state through
 * SculptorGeomancy, lets MorphRooted act on movement, and swaps hurt, death and fall sounds,
 * volume and pitch for morph values from MorphSoundHandler. It also lets lava-walking players
 * stand on fluid and keep their speed, and stops a mob attacking a player morphed into its own
 * type. Each hook runs at HEAD and returns early, which leaves the vanilla method to run. It
 * overrides only when a helper gives a non-null or true answer. Any state these hooks share lives
 * in the helper classes.
 */
package morph.mixin;

import morph.IMorphCapability;
import morph.MorphAbilityHandler;
import morph.MorphCapabilityProvider;
import morph.MorphRooted;
import morph.MorphSoundHandler;
import morph.MorphUseItemAccess;
import morph.SculptorGeomancy;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {

    /**
     * The cast goes through Object because the compiler treats the mixin as unrelated to
     * LivingEntity. At runtime the mixin is merged into LivingEntity, so the cast always succeeds.
     */
    private LivingEntity morphosof$self() {
        return (LivingEntity) (Object) this;
    }

    /**
     * require = 0 lets the game load even if updatingUsingItem is not matched; the hook is then
     * simply absent.
     */
    @Inject(
            method = "updatingUsingItem",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void morphosof$keepGauntletUse(CallbackInfo ci) {
        // This runs on every call, before the check and whether or not the call is cancelled.
        MorphUseItemAccess.markWipeGuardApplied();
        // Cancelling at HEAD skips the whole vanilla body for this call, so the current use state
        // is left as it is.
        if (SculptorGeomancy.keepsGauntletUseState(this.morphosof$self())) {
            ci.cancel();
        }
    }

    @Inject(
            method = "travel(Lnet/minecraft/world/phys/Vec3;)V",
            at = @At("HEAD"),
            require = 0
    )
    private void morphosof$rootedMorphCannotWalk(Vec3 travelVector, CallbackInfo ci) {
        // This runs on every travel call for every living entity, not only players. It is called
        // only for its side effect.
        MorphRooted.blockMovement(this.morphosof$self());
    }

    /**
     * argsOnly limits the match to parameters, and travelVector is the only Vec3 parameter.
     * Whatever blockMovementVector returns becomes the vector the vanilla travel body uses.
     */
    @ModifyVariable(method = "travel(Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"), argsOnly = true, require = 0)
    private Vec3 morphosof$rootedMorphNoInput(Vec3 travelVector) {
        return MorphRooted.blockMovementVector(this.morphosof$self(), travelVector);
    }

    @Inject(method = "getHurtSound", at = @At("HEAD"), cancellable = true)
    private void morphosof$getHurtSound(DamageSource source, CallbackInfoReturnable<SoundEvent> cir) {
        LivingEntity self = morphosof$self();
        // Non-player entities keep their vanilla sounds. The same guard appears in each sound hook
        // below.
        if (!(self instanceof Player player)) return;
        if (!MorphSoundHandler.hurtSoundsEnabled()) return;
        // Vanilla treats a null hurt sound as "play nothing", so suppression returns null instead
        // of a silent event.
        if (MorphSoundHandler.shouldSuppressHurtSound(player, source)) {
            cir.setReturnValue(null);
            return;
        }
        // A null here means the morph has no hurt sound of its own, so the vanilla lookup
        // continues.
        SoundEvent morphHurt = MorphSoundHandler.getHurtSound(player);
        if (morphHurt != null) {
            cir.setReturnValue(morphHurt);
        }
    }

    @Inject(method = "getDeathSound", at = @At("HEAD"), cancellable = true)
    private void morphosof$getDeathSound(CallbackInfoReturnable<SoundEvent> cir) {
        LivingEntity self = morphosof$self();
        if (!(self instanceof Player player)) return;
        if (!MorphSoundHandler.hurtSoundsEnabled()) return;
        // The death is marked before the lookup, so it is recorded even when no morph sound exists
        // and the vanilla sound plays.
        MorphSoundHandler.markDeathSoundServed(player);
        SoundEvent morphDeath = MorphSoundHandler.getDeathSound(player);
        if (morphDeath != null) {
            cir.setReturnValue(morphDeath);
        }
    }

    @Inject(method = "getSoundVolume", at = @At("HEAD"), cancellable = true)
    private void morphosof$getSoundVolume(CallbackInfoReturnable<Float> cir) {
        LivingEntity self = morphosof$self();
        if (self instanceof Player player) {
            // Unlike the hurt and death hooks, volume and pitch are not gated by
            // hurtSoundsEnabled. They apply to every player sound that reads these getters.
            Float morphVolume = MorphSoundHandler.getSoundVolume(player);
            if (morphVolume != null) {
                cir.setReturnValue(morphVolume);
            }
        }
    }

    @Inject(method = "getVoicePitch", at = @At("HEAD"), cancellable = true)
    private void morphosof$getVoicePitch(CallbackInfoReturnable<Float> cir) {
        LivingEntity self = morphosof$self();
        if (self instanceof Player player) {
            Float morphPitch = MorphSoundHandler.getSoundPitch(player);
            if (morphPitch != null) {
                cir.setReturnValue(morphPitch);
            }
        }
    }

    @Inject(method = "getFallSounds", at = @At("HEAD"), cancellable = true)
    private void morphosof$getFallSounds(CallbackInfoReturnable<LivingEntity.Fallsounds> cir) {
        LivingEntity self = morphosof$self();
        if (!(self instanceof Player player)) return;
        SoundEvent morphFall = MorphSoundHandler.getFallSound(player);
        if (morphFall != null) {
            // The one morph sound serves as both the small-fall and the big-fall sound.
            cir.setReturnValue(new LivingEntity.Fallsounds(morphFall, morphFall));
        }
    }

    @Inject(method = "canStandOnFluid", at = @At("HEAD"), cancellable = true)
    private void morphosof$canStandOnFluid(FluidState fluid, CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = morphosof$self();
        if (!(self instanceof Player player)) return;
        if (!MorphAbilityHandler.isLavaWalker(player)) return;
        // This returns true in two cases. The first is when m_205070_ holds for the tag f_13132_.
        // The second is when m_76178_ holds and hasLavaContact also holds. Any other fluid falls
        // through to vanilla.
        if (fluid.m_205070_(FluidTags.f_13132_)
                || (fluid.m_76178_() && MorphAbilityHandler.hasLavaContact(player))) {
            cir.setReturnValue(true);
        }
    }

    /**
     * While a lava-walker player is off the ground but in contact with lava,
     * returns the unreduced movement speed instead of the friction-influenced one.
     */
    @Inject(method = "getFrictionInfluencedSpeed", at = @At("HEAD"), cancellable = true)
    private void morphosof$frictionInfluencedSpeed(float friction, CallbackInfoReturnable<Float> cir) {
        // The global switch is checked first, so when it is off no cast or per-player lookup
        // happens.
        if (!MorphAbilityHandler.lavaWalkerSurfaceControl()) return;
        LivingEntity self = morphosof$self();
        if (!(self instanceof Player player)) return;
        // When m_20096_ is true, vanilla friction applies as usual.
        if (self.m_20096_()) return;
        if (!MorphAbilityHandler.isLavaWalker(player)) return;
        if (!MorphAbilityHandler.hasLavaContact(player)) return;
        cir.setReturnValue(self.m_6113_());
    }

    /**
     * self is the attacker here, and target is the entity it wants to attack.
     */
    @Inject(method = "canAttack", at = @At("HEAD"), cancellable = true)
    private void morphosof$canAttack(LivingEntity target, CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = morphosof$self();
        if (target instanceof Player player) {
            // Mobs cannot attack a player morphed into their own entity type
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent((IMorphCapability morphCap) -> {
                EntityType<?> morphType = morphCap.getCurrentMorph();
                if (morphType == null) return;
                // EntityType instances are registered singletons, so identity comparison is
                // enough. For example, a zombie checking a player whose current morph is the
                // zombie type gets false; any other morph type is left to vanilla.
                if (morphType == self.m_6095_()) {
                    cir.setReturnValue(false);
                }
            });
        }
    }
}
