package morph;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Draws a small on-screen panel listing the morph keybinds. The key
 * names are read from the key mappings at draw time, so they follow
 * the user's rebinds.
 *
 * <p>Shown only while {@link Config#SHOW_KEYBIND_HINTS} is enabled.</p>
 */
@OnlyIn(Dist.CLIENT)
public class KeybindHudHandler {
    private static final int PADDING = 4;

    /** Re-read descriptions on each draw so rebinds via the controls menu
     *  take effect without restarting the game. */
    private static String[][] lines() {
        return new String[][] {
            { KeyBindings.MORPH_KEY.m_90863_().getString(),   Component.m_237115_("morph.hint.menu").getString() },
            { KeyBindings.DEMORPH_KEY.m_90863_().getString(), Component.m_237115_("morph.hint.demorph").getString() },
            { KeyBindings.PREV_MORPH_KEY.m_90863_().getString() + " / " + KeyBindings.NEXT_MORPH_KEY.m_90863_().getString(),
                                                              Component.m_237115_("morph.hint.nextprev").getString() },
            { KeyBindings.ABILITY_KEY.m_90863_().getString(), Component.m_237115_("morph.hint.ability").getString() },
            { KeyBindings.FAVORITE_KEY.m_90863_().getString(),Component.m_237115_("morph.hint.favorite").getString() },
            { KeyBindings.HINTS_KEY.m_90863_().getString(),   Component.m_237115_("morph.hint.toggle").getString() },
        };
    }

    /** Height of the hint panel in pixels. Returns 0 when hidden or when
     *  no font is given. */
    public static int panelHeight(Font font) {
        if (!Config.SHOW_KEYBIND_HINTS.get()) return 0;
        if (font == null) return 0;
        // With a 9-px font line, each of the 6 rows takes 11 px, so the height is 8 + 66 = 74.
        // This must stay in step with the onRenderGuiOverlay layout.
        return PADDING * 2 + lines().length * (font.f_92710_ + 2);
    }

    @SubscribeEvent
    public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Post event) {
        // Post fires once for each overlay. Filtering on the hotbar draws the panel once per
        // frame.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) return;
        if (!Config.SHOW_KEYBIND_HINTS.get()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Before a world is loaded there is no player, and early on there may be no font. Nothing
        // is drawn then.
        if (mc.f_91074_ == null || mc.f_91062_ == null) return;

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.f_91062_;

        String[][] lines = lines();
        int lineH = font.f_92710_ + 2;
        int boxW = 0;
        for (String[] line : lines) {
            // Padding on both sides, plus the key text, a 4-px gap and the description. The widest
            // row sets the box width.
            int w = PADDING * 2 + font.m_92895_(line[0]) + 4 + font.m_92895_(line[1]);
            if (w > boxW) boxW = w;
        }
        int boxH = PADDING * 2 + lines.length * lineH;

        // Fixed at the top-left corner, 4 px in from each edge.
        final int x = 4;
        final int y = 4;

        // Background + 1-px border.
        g.m_280509_(x, y, x + boxW, y + boxH, 0xA0000000);
        g.m_280509_(x,            y,            x + boxW, y + 1,         0xFF404040);
        g.m_280509_(x,            y + boxH - 1, x + boxW, y + boxH,      0xFF404040);
        g.m_280509_(x,            y,            x + 1,    y + boxH,      0xFF404040);
        g.m_280509_(x + boxW - 1, y,            x + boxW, y + boxH,      0xFF404040);

        // The extra 1 px keeps the first row clear of the top border.
        int ty = y + PADDING + 1;
        for (String[] line : lines) {
            // Key in gold, description in white.
            g.m_280488_(font, line[0], x + PADDING,                                    ty, 0xFFFFD700);
            // The 4-px gap here must match the one used in the width calculation above, or text
            // overruns the box.
            g.m_280488_(font, line[1], x + PADDING + font.m_92895_(line[0]) + 4,       ty, 0xFFFFFFFF);
            ty += lineH;
        }
    }
}
