/*
 * Draws nothing for MorphPartEntity: the render override is empty, and the constructor zeroes two
 * inherited float fields, which the class comment ties to having no shadow.
 */
package morph;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders nothing (and no shadow) for {@link MorphPartEntity}.
 */
public class MorphPartRenderer extends EntityRenderer<MorphPartEntity> {

    /**
     * Returned only to satisfy the texture getter; it is never drawn, since nothing is rendered.
     */
    private static final ResourceLocation TEX =
            new ResourceLocation("morphosof", "textures/entity/empty.png");

    public MorphPartRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0f;
        this.f_114478_ = 0.0f;
    }

    @Override
    public ResourceLocation m_5478_(MorphPartEntity entity) {
        return TEX;
    }

    /**
     * The empty body makes no super call, so nothing inherited from the base renderer is drawn
     * either.
     */
    @Override
    public void m_7392_(MorphPartEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
    }
}
