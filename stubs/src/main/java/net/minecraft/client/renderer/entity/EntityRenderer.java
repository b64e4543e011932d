// Stand-in for Minecraft's EntityRenderer (host, not rebuilt): shadow fields, texture, and render posting RenderNameTagEvent before a name tag.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_; // entityRenderDispatcher
    protected float f_114477_; // shadowRadius
    protected float f_114478_ = 1.0F; // shadowStrength

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
    }

    public abstract ResourceLocation m_5478_(T entity); // getTextureLocation

    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) { // render
        RenderNameTagEvent event = new RenderNameTagEvent(entity, entity.m_5446_(), this, pose, buffers, light, partialTick);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() != Event.Result.DENY && (event.getResult() == Event.Result.ALLOW || m_6512_(entity)))
            m_7649_(entity, event.getContent(), pose, buffers, light);
    }

    protected boolean m_6512_(T entity) { // shouldShowName
        return entity.m_8077_(); // hasCustomName
    }

    protected void m_7649_(T entity, Component name, PoseStack pose, MultiBufferSource buffers, int light) { // renderNameTag
        f_114476_.nameTagDrawn(entity, name);
    }
}
