// Stand-in for Minecraft's Mth (host, not rebuilt): the math helpers the mod calls.
package net.minecraft.util;

public final class Mth {
    public static float m_14031_(float a) { return (float) Math.sin(a); } // sin

    public static float m_14089_(float a) { return (float) Math.cos(a); } // cos

    public static int m_14107_(double v) { return (int) Math.floor(v); } // floor

    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); } // clamp

    public static double m_14136_(double y, double x) { return Math.atan2(y, x); } // atan2

    public static float m_14177_(float deg) { // wrapDegrees into [-180, 180)
        float f = deg % 360.0f;
        if (f >= 180.0f) f -= 360.0f;
        if (f < -180.0f) f += 360.0f;
        return f;
    }

    public static double m_14175_(double deg) { // wrapDegrees into [-180, 180)
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
}
