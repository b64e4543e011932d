// Stand-in for Minecraft's MouseHandler (host, not rebuilt): the cursor position in window pixels, set by the host.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;

    public double m_91589_() { // xpos
        return xpos;
    }

    public double m_91594_() { // ypos
        return ypos;
    }

    public void setPos(double x, double y) {
        xpos = x;
        ypos = y;
    }
}
