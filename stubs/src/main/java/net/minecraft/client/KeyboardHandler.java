// Stand-in for Minecraft's KeyboardHandler (host, not rebuilt): the clipboard as a plain string and the raw keys the host holds down.
package net.minecraft.client;

import java.util.HashSet;
import java.util.Set;

public class KeyboardHandler {
    private String clipboard = "";
    private final Set<Integer> held = new HashSet<>();

    public String m_90876_() { // getClipboard
        return clipboard;
    }

    public void m_90911_(String text) { // setClipboard
        clipboard = text == null ? "" : text;
    }

    // Host: hold or let go a raw GLFW key (modifiers such as Ctrl and Shift).
    public void setHeld(int glfwKey, boolean down) {
        if (down) held.add(glfwKey); else held.remove(glfwKey);
    }

    public boolean isHeld(int glfwKey) {
        return held.contains(glfwKey);
    }
}
