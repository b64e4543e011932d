package morph.mixin;

import net.minecraft.client.renderer.entity.EntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read and write access to {@link EntityRenderer}'s {@code shadowRadius} field.
 */
@Mixin(EntityRenderer.class)
public interface EntityRendererShadowAccessor
{
    /**
     * Getter and setter name the same field and read or write it directly.
     */
    @Accessor("shadowRadius")
    float morphosof$shadowRadius();

    @Accessor("shadowRadius")
    void morphosof$setShadowRadius(float radius);
}
