// Stand-in for Minecraft's EntityRenderDispatcher (host, not rebuilt): renderer lookup (registered providers, player skins, defaults) and render, which logs the entity it draws.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;

public class EntityRenderDispatcher {
    private static final Logger LOGGER = LogUtils.getLogger();
    // Humanoid-shaped vanilla mobs get a HumanoidModel from the default renderer.
    private static final List<String> HUMANOID = List.of("zombie", "husk", "drowned", "zombie_villager", "skeleton", "stray",
            "wither_skeleton", "piglin", "piglin_brute", "zombified_piglin", "giant", "armor_stand");

    private final EntityRendererProvider.Context context;
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<String, EntityRenderer<? extends AbstractClientPlayer>> playerRenderers = new HashMap<>();
    private boolean shouldRenderShadow = true;
    private final List<String> drawn = new ArrayList<>();

    public EntityRenderDispatcher() {
        this.context = new EntityRendererProvider.Context(this);
        playerRenderers.put("default", new PlayerRenderer(context, false));
        playerRenderers.put("slim", new PlayerRenderer(context, true));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) { // getRenderer
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<? extends AbstractClientPlayer> r = playerRenderers.get(player.m_108564_());
            return (EntityRenderer<? super T>) (r != null ? r : playerRenderers.get("default"));
        }
        return (EntityRenderer<? super T>) renderers.computeIfAbsent(entity.m_6095_(), type -> create(type, entity));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private EntityRenderer<?> create(EntityType<?> type, Entity sample) {
        EntityRendererProvider provider = EntityRenderers.PROVIDERS.get(type);
        if (provider != null) return provider.m_174009_(context);
        ResourceLocation id = EntityType.m_20613_(type);
        ResourceLocation texture = new ResourceLocation(id.m_135827_(), "textures/entity/" + id.m_135815_() + ".png");
        if (sample instanceof LivingEntity) {
            EntityModel model = HUMANOID.contains(id.m_135815_()) && id.m_135827_().equals("minecraft")
                    ? new HumanoidModel<>(HumanoidModel.createRoot()) : new EntityModel<>() {
                        @Override public void m_6973_(Entity e, float a, float b, float c, float d, float f) { }
                        @Override public void m_7695_(PoseStack p, com.mojang.blaze3d.vertex.VertexConsumer v, int l, int o, float r, float g, float bl, float al) { }
                    };
            return new LivingEntityRenderer(context, model, 0.5F) {
                @Override public ResourceLocation m_5478_(Entity e) { return texture; }
            };
        }
        return new EntityRenderer<Entity>(context) {
            @Override public ResourceLocation m_5478_(Entity e) { return texture; }
        };
    }

    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                              PoseStack pose, MultiBufferSource buffers, int light) { // render
        EntityRenderer<? super E> renderer = m_114382_(entity);
        String line = "render " + EntityType.m_20613_(entity.m_6095_()) + " #" + entity.m_19879_();
        drawn.add(line);
        LOGGER.info(line);
        pose.m_85836_();
        pose.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        pose.m_85849_();
    }

    public void m_114468_(boolean render) { // setRenderShadow
        shouldRenderShadow = render;
    }

    void nameTagDrawn(Entity entity, Component name) {
        String line = "nametag \"" + name.getString() + "\" #" + entity.m_19879_();
        drawn.add(line);
        LOGGER.info(line);
    }

    // Host: the render and name-tag lines since the last call, then cleared.
    public List<String> takeDrawn() {
        List<String> out = new ArrayList<>(drawn);
        drawn.clear();
        return out;
    }
}
