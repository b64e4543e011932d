// Stand-in for Minecraft's EditBox (host, not rebuilt): a text value with max length, hint, responder, focus and typing.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94144_(String text) { // setValue
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public String m_94155_() { // getValue
        return value;
    }

    public void m_94199_(int length) { // setMaxLength
        maxLength = length;
        if (value.length() > length) m_94144_(value);
    }

    public void m_257771_(Component hint) { // setHint
        this.hint = hint;
    }

    public void m_94151_(Consumer<String> responder) { // setResponder
        this.responder = responder;
    }

    public void m_94186_(boolean editable) { // setEditable
        this.editable = editable;
    }

    @Override
    public boolean m_5534_(char c, int modifiers) { // charTyped
        if (!m_93696_() || !editable || c < 32 || c == 127) return false;
        if (value.length() < maxLength) m_94144_(value + c);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { // keyPressed
        if (!m_93696_() || !editable) return false;
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !value.isEmpty()) {
            m_94144_(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) { // onClick: focus comes from the screen
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // renderWidget
        graphics.m_280509_(m_252754_() - 1, m_252907_() - 1, m_252754_() + f_93618_ + 1, m_252907_() + f_93619_ + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, 0xFF000000);
        int ty = m_252907_() + (f_93619_ - 8) / 2;
        if (!value.isEmpty())
            graphics.m_280488_(font, value, m_252754_() + 4, ty, 0xE0E0E0);
        else if (hint != null && !m_93696_())
            graphics.m_280488_(font, hint.getString(), m_252754_() + 4, ty, 0x707070);
    }
}
