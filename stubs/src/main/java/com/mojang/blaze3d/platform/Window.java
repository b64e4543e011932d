// Stand-in for Minecraft's Window (host, not rebuilt): a fixed 854 x 480 window at gui scale 2 (gui 427 x 240).
package com.mojang.blaze3d.platform;

public class Window {
    private final int width = 854;
    private final int height = 480;
    private final double guiScale = 2.0;

    public int m_85443_() { return width; } // getScreenWidth

    public int m_85444_() { return height; } // getScreenHeight

    public double m_85449_() { return guiScale; } // getGuiScale

    public int m_85445_() { return (int) Math.ceil(width / guiScale); } // getGuiScaledWidth

    public int m_85446_() { return (int) Math.ceil(height / guiScale); } // getGuiScaledHeight
}
