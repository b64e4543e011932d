package morph;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Fallback ability-cooldown display for morphs that do NOT get their own {@link
 * MorphAbilityHud}-drawn timer. Morphs the HUD draws for are left alone, while other morphs get the
 * centred "<sec> secs left" text. Only shown when the player actually holds a morph.
 */
@OnlyIn(Dist.CLIENT)
public class AbilityCooldownOverlay {

    @SubscribeEvent
    public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Post event) {
        // Runs only after the hotbar overlay, so the text is drawn once per frame, on top of the
        // hotbar.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) return;
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return;

        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            if (cap.getCurrentMorph() == null) return;

            // Morphs that render their own ability cooldown — don't double-draw.
            if (Config.ABILITY_HUD.get()) {
                ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(cap.getCurrentMorph());
                // getKey can return null. In that case the fallback text is still drawn.
                if (rl != null && MorphAbilityHud.drawsFor(rl.m_135827_(), rl.m_135815_())) return;
            }

            // The "default" keyed cooldown first, then the unkeyed one.
            long remaining = MorphManager.getAbilityCooldownRemaining(player.m_20148_(), "default");
            // A value of zero or less means no cooldown is running, so the unkeyed cooldown is
            // read only when "default" has none.
            if (remaining <= 0) remaining = MorphManager.getAbilityCooldownRemaining(player.m_20148_());
            if (remaining <= 0) return;

            // Rounds up, so the text never reads 0 while time remains: 1 ms and 1000 ms show 1,
            // and 1001 ms shows 2.
            int secondsLeft = (int) Math.ceil(remaining / 1000.0);
            Component msg = Component.m_237110_("morph.hud.seconds", secondsLeft);

            int screenW = mc.m_91268_().m_85445_();
            int screenH = mc.m_91268_().m_85446_();
            GuiGraphics guiGraphics = event.getGuiGraphics();
            float scale = 1.5f;
            // This is in scaled space. At width 480, x = 160, and the 1.5 scale puts it at 240,
            // the centre.
            int x = (int)(screenW / 3.0f);  // Centered horizontally once scaled
            // At height 270: (135 + 18) / 1.5 = 102, which lands at 153 on screen, 18 pixels below
            // centre.
            int y = (int)((screenH / 2 + 18) / scale);        // Just below the screen centre
            // The push/pop pair keeps the scale from leaking into later overlays.
            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_85841_(scale, scale, 1.0f);
            guiGraphics.m_280653_(mc.f_91062_, msg, x, y, 0xFFFF55);
            guiGraphics.m_280168_().m_85849_();
        });
    }
}
