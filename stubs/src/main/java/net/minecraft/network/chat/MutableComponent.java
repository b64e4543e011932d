// Stand-in for Minecraft's MutableComponent (host, not rebuilt): literal text or a translation key with args; getString() resolves it (formatting is not kept).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent m_130940_(ChatFormatting format) { return this; } // withStyle

    @Override public String getString() {
        return literal != null ? literal : translate();
    }

    private String translate() {
        String format = Language.m_128107_().m_118919_(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                out.append(c);
                continue;
            }
            char d = format.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                out.append(arg(next++));
                i++;
            } else if (Character.isDigit(d)) {
                int j = i + 1;
                while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
                if (j + 1 < format.length() && format.charAt(j) == '$' && format.charAt(j + 1) == 's') {
                    out.append(arg(Integer.parseInt(format.substring(i + 1, j)) - 1));
                    i = j + 1;
                } else {
                    out.append(c);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private String arg(int i) {
        if (i < 0 || i >= args.length) return "";
        Object a = args[i];
        return a instanceof Component c ? c.getString() : String.valueOf(a);
    }

    @Override public String toString() { return getString(); }
}
