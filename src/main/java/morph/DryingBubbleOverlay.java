/*
 * Draws a row of ten bubble icons beside the hotbar that show how long a player morphed into a
 * water mob can stay out of water. It runs after the hotbar overlay is drawn. The land tick count
 * comes from MorphCommonEventHandler. Lit icons sit on the left and go out one by one as the count
 * rises.
 */
package morph;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public class DryingBubbleOverlay {

    @SubscribeEvent
    public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Post event) {
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) return;
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return;
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> morph = cap.getCurrentMorph();
            // Skipped when morphed into another player rather than into an entity type.
            if (morph == null || cap.getCurrentPlayerMorph() != null) return;
            if (!MorphCommonEventHandler.isWaterMob(morph)) return;
            if (player.m_20069_()) return;
            if (player.m_5833_() || player.m_150110_().f_35937_) return;

            UUID uuid = player.m_20148_();
            int landTicks = MorphCommonEventHandler.getAquaticLandTicks(uuid);
            // A negative count draws nothing.
            if (landTicks < 0) return;

            // One morph type gets a 600-tick budget and every other water mob gets 300.
            int maxAir = (morph == EntityType.f_20490_) ? 600 : 300;
            int remaining = maxAir - landTicks;
            if (remaining <= 0) return;

            double segWidth = maxAir / 10.0;
            // Example: maxAir 300 gives 30-tick segments, and with 100 ticks remaining, ceil(3.33)
            // lights 4 icons. Rounding up keeps the last icon lit until remaining reaches zero.
            int count = Math.min(10, Math.max(0, (int) Math.ceil(remaining / segWidth)));

            GuiGraphics g = event.getGuiGraphics();
            int screenWidth = mc.m_91268_().m_85445_();
            int screenHeight = mc.m_91268_().m_85446_();
            int x0 = screenWidth / 2 + 11;
            int y = screenHeight - 52;

            // Slots sit 8 pixels apart, starting 11 pixels right of screen centre and 52 above the
            // bottom. Lit slots get a 7-pixel square with an inset square, and empty slots get a
            // small 3-pixel square.
            for (int i = 0; i < 10; i++) {
                int x = x0 + i * 8;
                if (i < count) {
                    g.m_280509_(x, y, x + 7, y + 7, 0xFF8FD8FF);
                    g.m_280509_(x + 1, y + 1, x + 6, y + 6, 0xFFEAF9FF);
                } else {
                    g.m_280509_(x + 2, y + 2, x + 5, y + 5, 0x80303030);
                }
            }
        });
    }
}
