package morph.mixin;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import morph.CobblemonSupport;
import morph.MorphCapabilityProvider;
import morph.MorphDataCache;
import morph.MorphEyeHeight;
import morph.MorphEyePoint;
import morph.MorphHeldStill;
import morph.MorphRiderState;
import morph.MorphSoundHandler;
import morph.MorphStepSounds;
import morph.MorphVariant;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityMixin
{
    /**
     * Wall-clock milliseconds, so the cooldown does not depend on tick rate.
     */
    private static final long STEP_COOLDOWN_MS = 400L;
    /**
     * One map shared by every player on this side, keyed by UUID.
     */
    private static final ConcurrentHashMap<UUID, Long> LAST_STEP_TIME = new ConcurrentHashMap<>();

    /**
     * For players, return the controlling passenger chosen by
     * {@link MorphRiderState#controllingPassenger} when there is one.
     */
    @Inject(method = "getControllingPassenger", at = @At("HEAD"), cancellable = true)
    private void morphosof$riderControl(CallbackInfoReturnable<LivingEntity> cir)
    {
        Entity self = (Entity) (Object) this;
        // Non-players keep the vanilla result.
        if (!(self instanceof Player player)) return;
        LivingEntity rider = MorphRiderState.controllingPassenger(player);
        // A null rider leaves the vanilla controlling passenger.
        if (rider != null) cir.setReturnValue(rider);
    }

    /** Players morphed into certain mobs cannot be pushed. */
    @Inject(method = "isPushable", at = @At("HEAD"), cancellable = true)
    private void morphosof$isPushable(CallbackInfoReturnable<Boolean> cir)
    {
        Entity self = (Entity) (Object) this;
        if (!(self instanceof Player player)) return;
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> currentMorph = cap.getCurrentMorph();
            // Only the three listed morph types are made unpushable; every other morph keeps
            // vanilla behaviour.
            if (currentMorph != null
                && (currentMorph == EntityType.f_20521_
                    || currentMorph == EntityType.f_20518_
                    || currentMorph == EntityType.f_217015_))
                cir.setReturnValue(false);
        });
    }

    /** Cancels movement while {@link MorphHeldStill} holds the entity in place. */
    @Inject(method = "move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void morphosof$heldStillCannotMove(MoverType type, Vec3 vec, CallbackInfo ci)
    {
        Entity self = (Entity) (Object) this;
        if (MorphHeldStill.blocksMovement(self))
        {
            // The blocked movement is recorded before the move is cancelled.
            MorphHeldStill.noteBlocked(self, vec);
            ci.cancel();
        }
    }

    /**
     * Replace the vanilla step sound for players with the profile selected by
     * {@link MorphStepSounds}.
     *
     * <p>Uses a time-based cooldown keyed by player UUID to prevent step-sound spam.</p>
     */
    @Inject(method = "playStepSound", at = @At("HEAD"), cancellable = true)
    private void morphosof$playStepSound(BlockPos pos, BlockState block, CallbackInfo ci)
    {
        Entity self = (Entity) (Object) this;
        if (!(self instanceof Player player)) return;
        MorphStepSounds.Profile profile = MorphStepSounds.resolve(player, pos, block);
        // A null profile keeps the vanilla step sound and records no cooldown.
        if (profile == null) return;

        // At most one step sound per 400 ms per player.
        long now = System.currentTimeMillis();
        Long last = LAST_STEP_TIME.get(player.m_20148_());
        // For example, a last step at 1000 ms and now at 1300 ms gives 300 < 400. The step is
        // dropped entirely, including the vanilla sound.
        if (last != null && now - last < STEP_COOLDOWN_MS)
        {
            ci.cancel();
            return;
        }
        // Stamped before the silent and sound checks, so silent and vanilla-passthrough steps also
        // start the cooldown.
        LAST_STEP_TIME.put(player.m_20148_(), now);

        if (profile.silent)
        {
            ci.cancel();
            return;
        }
        // A non-silent profile with no sound lets the vanilla step sound play.
        if (profile.sound == null) return;

        // Volume is capped by maxVolume; pitch passes through unchanged.
        float vol = Math.min(profile.volume, MorphStepSounds.maxVolume());
        player.m_5496_(profile.sound, vol, profile.pitch);
        ci.cancel();
    }

    /** Use the morph's swim sound from {@link MorphSoundHandler} when there is one. */
    @Inject(method = "getSwimSound", at = @At("HEAD"), cancellable = true)
    private void morphosof$getSwimSound(CallbackInfoReturnable<SoundEvent> cir)
    {
        Entity self = (Entity) (Object) this;
        if (!(self instanceof Player player)) return;
        SoundEvent morphSwim = MorphSoundHandler.getSwimSound(player);
        if (morphSwim != null) cir.setReturnValue(morphSwim);
    }

    /**
     * Eye height for morphed players: player morphs use the vanilla 1.62, then a
     * stored standing eye height, then the eye height stored for the current
     * morph and variant, and finally a value computed from cached morph data.
     */
    @Inject(method = "getEyeHeight(Lnet/minecraft/world/entity/Pose;)F", at = @At("HEAD"), cancellable = true)
    private void morphosof$getEyeHeight(Pose pose, CallbackInfoReturnable<Float> cir)
    {
        Entity self = (Entity) (Object) this;
        if (!(self instanceof Player player)) return;
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> currentMorph = cap.getCurrentMorph();
            // No morph, or the one excluded type, keeps the vanilla eye height.
            if (currentMorph == null || currentMorph == EntityType.f_20532_)
                return;

            // Precedence is: player morph, then stored standing height, then matching stored tags,
            // then the computed value.
            if (cap.getCurrentPlayerMorph() != null)
            {
                // Player morphs use the vanilla player eye height.
                cir.setReturnValue(MorphEyeHeight.poseEyeHeight(pose, 1.62f));
                return;
            }

            // A stored standing eye height takes precedence.
            float master = MorphEyeHeight.standingEyeFor(player);
            // Zero or below means no standing height is stored.
            if (master > 0.0f)
            {
                cir.setReturnValue(MorphEyeHeight.poseEyeHeight(pose, master));
                return;
            }

            // Use the stored eye height only if it was recorded for this morph and variant.
            CompoundTag persist = player.getPersistentData();
            MorphVariant variant = cap.getCurrentVariant();
            ResourceLocation morphKey = EntityType.m_20613_(currentMorph);
            // With no variant the key is "", so the stored variant tag must also be "" to match.
            String variantKeyTag = variant != null ? variant.getVariantKey() : "";
            // Stops an eye height stored for an earlier morph or variant from being reused.
            boolean tagsMatchMorph =
                morphKey != null
                && persist.m_128461_("morph_dims_type").equals(morphKey.toString())
                && persist.m_128461_("morph_dims_variant").equals(variantKeyTag);
            if (tagsMatchMorph && persist.m_128441_("morph_eye_height"))
            {
                float eh = persist.m_128457_("morph_eye_height");
                if (eh > 0.0f)
                {
                    cir.setReturnValue(MorphEyeHeight.poseEyeHeight(pose, eh));
                    return;
                }
            }

            // Fallback: compute from the variant and cached morph data.
            boolean variantMatches = variant != null && variant.getType() == currentMorph;
            CompoundTag variantNbt = variantMatches ? variant.getNbtData() : null;
            boolean isBaby = variantNbt != null && variantNbt.m_128471_("IsBaby");
            MorphDataCache.MorphData data = isBaby
                ? MorphDataCache.getBabyData(currentMorph, player.m_9236_())
                : MorphDataCache.getDataForVariant(currentMorph, player.m_9236_(), variantNbt);
            // No cached data keeps the vanilla eye height.
            if (data != null)
            {
                float variantScale = variantMatches ? MorphVariant.variantSizeScale(variant) : 1.0f;

                // Cobblemon variants supply their own dimensions.
                float dimsH = currentMorph.m_20680_().f_20378_;
                dimsH *= variantScale;
                // Cobblemon dimensions replace the scaled height rather than being scaled again.
                if (variantMatches && CobblemonSupport.isCobblemonType(currentMorph))
                {
                    EntityDimensions cd =
                        CobblemonSupport.variantDimensions(variantNbt);
                    if (cd != null) dimsH = cd.f_20378_;
                }

                // For example, eyeHeight 0 and height 2.0 give 1.7. A hitbox height of 1.7 caps it
                // at 1.6. A hitbox of 0.15 gives the 0.1 floor.
                float rawEye = (data.eyeHeight > 0 ? data.eyeHeight : data.height * 0.85f)
                    * variantScale;
                // Keep the eye at least 0.1 and 0.1 below the top of the hitbox.
                float maxEye = Math.max(0.1f, dimsH - 0.1f);
                cir.setReturnValue(MorphEyeHeight.poseEyeHeight(
                    pose, Math.max(0.1f, Math.min(rawEye, maxEye))));
            }
        });
    }

    /** Replace the eye position with the morph's shifted eye point when available. */
    @Inject(method = "getEyePosition(F)Lnet/minecraft/world/phys/Vec3;",
            at = @At("RETURN"), cancellable = true)
    private void morphosof$eyePointForward(float partialTicks, CallbackInfoReturnable<Vec3> cir)
    {
        // Runs at RETURN, so the vanilla eye position is the input to the shift.
        Vec3 shifted = MorphEyePoint.shift((Entity) (Object) this, partialTicks, cir.getReturnValue());
        if (shifted != null) cir.setReturnValue(shifted);
    }

    /** Picking starts from the body eye given by {@link MorphEyePoint#bodyEye}. */
    @Redirect(method = "pick",
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/world/entity/Entity;getEyePosition(F)Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 morphosof$pickBodyEye(Entity self, float partialTicks)
    {
        // Picking starts from bodyEye, not the shifted eye returned by getEyePosition above.
        return MorphEyePoint.bodyEye(self, partialTicks);
    }

}
