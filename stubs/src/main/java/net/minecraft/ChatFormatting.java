// Stand-in for Minecraft's ChatFormatting (host, not rebuilt): the colours the mod names, with their section-sign codes.
package net.minecraft;

public enum ChatFormatting {
    GREEN('a'), GOLD('6'), WHITE('f');

    private final char code;

    ChatFormatting(char code) { this.code = code; }

    @Override public String toString() { return "\u00a7" + code; }
}
