// Stand-in for Minecraft's DyeColor (host, not rebuilt): the 16 dye colours with their vanilla ids and names.
package net.minecraft.world.item;

public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    public int m_41060_() { return ordinal(); } // getId()

    public String m_41065_() { return name().toLowerCase(java.util.Locale.ROOT); } // getName()

    public static DyeColor m_41053_(int id) { // byId (out of range -> white)
        return id >= 0 && id < values().length ? values()[id] : WHITE;
    }

    public static DyeColor m_41057_(String name, DyeColor fallback) { // byName
        for (DyeColor c : values()) if (c.m_41065_().equals(name)) return c;
        return fallback;
    }

    @Override public String toString() { return m_41065_(); }
}
