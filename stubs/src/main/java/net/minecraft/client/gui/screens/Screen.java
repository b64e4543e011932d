// Stand-in for Minecraft's Screen (host, not rebuilt): title, size, font, widgets (renderables/children), focus, input routing, onClose.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component f_96539_; // title
    public final List<Renderable> f_169369_ = new ArrayList<>(); // renderables
    private final List<GuiEventListener> f_96540_ = new ArrayList<>(); // children
    protected Minecraft f_96541_; // minecraft
    protected Font f_96547_; // font
    public int f_96543_; // width
    public int f_96544_; // height
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public final void m_6575_(Minecraft minecraft, int width, int height) { // init
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        f_169369_.clear();
        f_96540_.clear();
        focused = null;
        m_7856_();
    }

    protected void m_7856_() { } // init

    public void m_86600_() { } // tick

    public void m_7861_() { } // removed

    public boolean m_6913_() { return true; } // shouldCloseOnEsc

    public boolean m_7043_() { return true; } // isPauseScreen

    public void m_7379_() { // onClose
        f_96541_.m_91152_(null);
    }

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) { // addRenderableWidget
        f_169369_.add(widget);
        f_96540_.add(widget);
        return widget;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // render
        for (Renderable r : new ArrayList<>(f_169369_))
            r.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    public void m_280273_(GuiGraphics graphics) { // renderBackground
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010);
    }

    public void m_7522_(GuiEventListener listener) { // setFocused
        if (focused != null && focused != listener) focused.m_93692_(false);
        if (listener != null) listener.m_93692_(true);
        focused = listener;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) { // mouseClicked
        for (GuiEventListener child : new ArrayList<>(f_96540_)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) { // mouseReleased
        dragging = false;
        return focused != null && focused.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { // mouseDragged
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) { // mouseScrolled
        for (GuiEventListener child : f_96540_)
            if (child.m_5953_(mouseX, mouseY) && child.m_6050_(mouseX, mouseY, amount)) return true;
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { // keyPressed
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && m_6913_()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) { // keyReleased
        return focused != null && focused.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) { // charTyped
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }

    @Override
    public void m_93692_(boolean focused) { }

    @Override
    public boolean m_93696_() { return true; }

    public static boolean m_96637_() { // hasControlDown
        return Minecraft.m_91087_().f_91068_.isHeld(GLFW.GLFW_KEY_LEFT_CONTROL) || Minecraft.m_91087_().f_91068_.isHeld(GLFW.GLFW_KEY_RIGHT_CONTROL);
    }
}
