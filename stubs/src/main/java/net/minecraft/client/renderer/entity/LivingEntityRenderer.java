// Stand-in for Minecraft's LivingEntityRenderer (host, not rebuilt): model, RenderLivingEvent.Pre/Post around the posed model draw, overlay coords.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Quaternionf;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
    protected M f_115290_; // model

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    public M m_7200_() { // getModel
        return f_115290_;
    }

    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) { // render
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, pose, buffers, light))) return;
        pose.m_85836_();
        float bodyRot = entity.f_20884_ + (entity.f_20883_ - entity.f_20884_) * partialTick;
        pose.m_252781_(new Quaternionf().rotationY((180.0F - bodyRot) * ((float) Math.PI / 180F)));
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        pose.m_252880_(0.0F, -1.501F, 0.0F);
        f_115290_.f_102608_ = entity.f_20921_; // attackAnim
        f_115290_.f_102609_ = entity.m_20159_();
        f_115290_.f_102610_ = entity.m_6162_();
        float headYaw = entity.f_20886_ + (entity.f_20885_ - entity.f_20886_) * partialTick - bodyRot;
        float pitch = entity.f_19860_ + (entity.m_146909_() - entity.f_19860_) * partialTick;
        f_115290_.m_6973_(entity, 0.0F, 0.0F, entity.f_19797_ + partialTick, headYaw, pitch);
        f_115290_.m_7695_(pose, buffers.m_6299_(f_115290_.m_103119_(m_5478_(entity))), light, m_115338_(entity, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, this, partialTick, pose, buffers, light));
    }

    // Living names show unless it is the camera's own entity.
    @Override
    protected boolean m_6512_(T entity) { // shouldShowName
        return entity != Minecraft.m_91087_().m_91288_() && (entity instanceof net.minecraft.world.entity.player.Player || entity.m_8077_());
    }

    public static int m_115338_(LivingEntity entity, float whiteOverlay) { // getOverlayCoords: u | v << 16
        return (int) (whiteOverlay * 15.0F) | (entity.f_20916_ > 0 || entity.f_20919_ > 0 ? 3 : 10) << 16;
    }
}
