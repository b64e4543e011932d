// Stand-in for Minecraft's Font (host, not rebuilt): a fixed-width font, 6 px per character, 9 px lines.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int f_92710_ = 9; // lineHeight
    public final int f_92713_ = 9; // read by the mod as the line height too

    public int m_92895_(String text) { // width
        if (text == null) return 0;
        // formatting codes (section sign + one char) take no width
        String plain = text.replaceAll("\u00a7.", "");
        return plain.codePointCount(0, plain.length()) * 6;
    }

    public int m_92852_(Component text) { // width
        return m_92895_(text.getString());
    }
}
