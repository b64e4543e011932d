// Stand-in for Minecraft's Button (host, not rebuilt): a button that calls its OnPress when pressed.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends AbstractButton {
    public static final CreateNarration f_252438_ = Supplier::get; // DEFAULT_NARRATION

    protected final OnPress f_93717_; // onPress

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        this.f_93717_ = onPress;
    }

    @Override
    public void m_5691_() { // onPress
        f_93717_.m_93750_(this);
    }

    @FunctionalInterface
    public interface OnPress {
        void m_93750_(Button button); // onPress
    }

    @FunctionalInterface
    public interface CreateNarration {
        MutableComponent m_253229_(Supplier<MutableComponent> defaultNarration); // createNarrationMessage
    }
}
