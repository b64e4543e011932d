// Stand-in for Minecraft's InventoryScreen (host, not rebuilt): the static entity preview draw (a posed EntityRenderDispatcher render).
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

public class InventoryScreen extends Screen {
    public InventoryScreen() {
        super(Component.m_237115_("container.crafting"));
    }

    public static void m_280432_(GuiGraphics graphics, int x, int y, int scale, Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) { // renderEntityInInventory
        PoseStack ps = graphics.m_280168_();
        ps.m_85836_();
        ps.m_85837_(x, y, 50.0);
        ps.m_85841_(scale, scale, -scale);
        ps.m_252781_(pose);
        EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
        dispatcher.m_114468_(false);
        dispatcher.m_114384_(entity, 0.0, 0.0, 0.0, 0.0F, 1.0F, ps, graphics.m_280091_(), LightTexture.m_109885_(15, 15));
        graphics.m_280262_();
        dispatcher.m_114468_(true);
        ps.m_85849_();
    }
}
