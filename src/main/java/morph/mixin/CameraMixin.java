package morph.mixin;

import morph.MorphCameraDistance;
import morph.MorphEyePoint;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client-only camera tweaks.
 *
 * <ul>
 *   <li>{@link #morphosof$thirdPersonDistance} — scales the third-person camera
 *       distance by {@link MorphCameraDistance#scale()}.</li>
 *   <li>{@link #morphosof$eyePointOnHead} — after the camera position is set,
 *       moves it to the point given by {@link MorphEyePoint#shift}, if any.</li>
 * </ul>
 */
@Mixin(Camera.class)
public abstract class CameraMixin
{
    /**
     * require=1 makes the injection fail at load if setup has no 4.0 literal. For example, scale
     * 1.5 turns a distance of 4.0 into 6.0.
     */
    @ModifyConstant(method = "setup", constant = @Constant(doubleValue = 4.0), require = 1)
    private double morphosof$thirdPersonDistance(double original)
    {
        return original * MorphCameraDistance.scale();
    }

    /**
     * Shadow of the camera's own method, used to overwrite the position after setup sets it.
     */
    @Shadow
    protected abstract void m_90581_(Vec3 position);

    /**
     * After the camera's {@code setPosition} call, replace the position with the
     * morph's shifted eye point when one is available.
     */
    @Inject(method = "setup",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/Camera;setPosition(DDD)V",
                     shift = At.Shift.AFTER),
            require = 1)
    private void morphosof$eyePointOnHead(BlockGetter level, Entity entity,
            boolean detached, boolean thirdPersonReverse,
            float partialTicks, CallbackInfo ci)
    {
        // A null result leaves the position that setup just set.
        Vec3 shifted = MorphEyePoint.shift(entity, partialTicks,
                ((Camera)(Object)this).m_90583_());
        if (shifted != null) m_90581_(shifted);
    }
}
