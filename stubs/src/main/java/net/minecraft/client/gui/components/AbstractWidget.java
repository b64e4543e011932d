// Stand-in for Minecraft's AbstractWidget (host, not rebuilt): box, message, hover/focus/active state and left-click handling.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    public int f_93618_; // width
    public int f_93619_; // height
    protected boolean f_93622_; // isHovered
    public boolean f_93623_ = true; // active
    public boolean f_93624_ = true; // visible
    private int x;
    private int y;
    private final Component message;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    public int m_252754_() { return x; } // getX

    public int m_252907_() { return y; } // getY

    public Component m_6035_() { return message; } // getMessage

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // render
        if (!f_93624_) return;
        f_93622_ = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick); // renderWidget

    public boolean m_198029_() { // isHoveredOrFocused
        return f_93622_ || focused;
    }

    public void m_5716_(double mouseX, double mouseY) { } // onClick

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) { // mouseClicked
        if (!f_93623_ || !f_93624_ || button != 0 || !m_5953_(mouseX, mouseY)) return false;
        m_5716_(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) { // isMouseOver
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    @Override
    public void m_93692_(boolean focused) { this.focused = focused; } // setFocused

    @Override
    public boolean m_93696_() { return focused; } // isFocused
}
