// Stand-in for Minecraft's PauseScreen (host, not rebuilt): the game menu opened by Esc, with its title.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.m_237115_(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    public void m_88315_(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (showPauseMenu) m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, showPauseMenu ? 40 : 10, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
