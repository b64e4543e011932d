package morph.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read and write access to {@link Entity}'s {@code eyeHeight} field.
 */
@Mixin(Entity.class)
public interface EntityEyeHeightAccessor
{
    /**
     * Writes the field directly, without going through any entity method.
     */
    @Accessor("eyeHeight")
    void morphosof$setEyeHeight(float eyeHeight);

    @Accessor("eyeHeight")
    float morphosof$getEyeHeight();
}
