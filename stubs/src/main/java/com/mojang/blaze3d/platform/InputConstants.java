// Stand-in for Minecraft's InputConstants (host, not rebuilt): keys by type and GLFW code, with their names.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key m_84895_(int code) { // getOrCreate
            return keys.computeIfAbsent(code, c -> new Key(keyName(this, c), this, c));
        }

        // "key.keyboard.n", "key.keyboard.right.bracket", "key.mouse.left" (GLFW constants are compile-time values: GLFW itself is never loaded)
        private static String keyName(Type type, int code) {
            if (type == MOUSE)
                return "key.mouse." + (code == 0 ? "left" : code == 1 ? "right" : code == 2 ? "middle" : String.valueOf(code + 1));
            if (type == SCANCODE) return "scancode." + code;
            String word = NAMED.get(code);
            if (word == null && code >= GLFW.GLFW_KEY_0 && code <= GLFW.GLFW_KEY_Z) word = String.valueOf(Character.toLowerCase((char) code));
            if (word == null && code >= GLFW.GLFW_KEY_F1 && code <= GLFW.GLFW_KEY_F25) word = "f" + (code - GLFW.GLFW_KEY_F1 + 1);
            if (word == null && code >= GLFW.GLFW_KEY_KP_0 && code <= GLFW.GLFW_KEY_KP_9) word = "keypad." + (code - GLFW.GLFW_KEY_KP_0);
            return type.prefix + "." + (word != null ? word : code == -1 ? "unknown" : String.valueOf(code));
        }
    }

    private static final Map<Integer, String> NAMED = Map.ofEntries(
            Map.entry(GLFW.GLFW_KEY_SPACE, "space"), Map.entry(GLFW.GLFW_KEY_APOSTROPHE, "apostrophe"), Map.entry(GLFW.GLFW_KEY_COMMA, "comma"),
            Map.entry(GLFW.GLFW_KEY_MINUS, "minus"), Map.entry(GLFW.GLFW_KEY_PERIOD, "period"), Map.entry(GLFW.GLFW_KEY_SLASH, "slash"),
            Map.entry(GLFW.GLFW_KEY_SEMICOLON, "semicolon"), Map.entry(GLFW.GLFW_KEY_EQUAL, "equal"), Map.entry(GLFW.GLFW_KEY_LEFT_BRACKET, "left.bracket"),
            Map.entry(GLFW.GLFW_KEY_BACKSLASH, "backslash"), Map.entry(GLFW.GLFW_KEY_RIGHT_BRACKET, "right.bracket"), Map.entry(GLFW.GLFW_KEY_GRAVE_ACCENT, "grave.accent"),
            Map.entry(GLFW.GLFW_KEY_ESCAPE, "escape"), Map.entry(GLFW.GLFW_KEY_ENTER, "enter"), Map.entry(GLFW.GLFW_KEY_TAB, "tab"),
            Map.entry(GLFW.GLFW_KEY_BACKSPACE, "backspace"), Map.entry(GLFW.GLFW_KEY_INSERT, "insert"), Map.entry(GLFW.GLFW_KEY_DELETE, "delete"),
            Map.entry(GLFW.GLFW_KEY_RIGHT, "right"), Map.entry(GLFW.GLFW_KEY_LEFT, "left"), Map.entry(GLFW.GLFW_KEY_DOWN, "down"), Map.entry(GLFW.GLFW_KEY_UP, "up"),
            Map.entry(GLFW.GLFW_KEY_PAGE_UP, "page.up"), Map.entry(GLFW.GLFW_KEY_PAGE_DOWN, "page.down"), Map.entry(GLFW.GLFW_KEY_HOME, "home"),
            Map.entry(GLFW.GLFW_KEY_END, "end"), Map.entry(GLFW.GLFW_KEY_CAPS_LOCK, "caps.lock"), Map.entry(GLFW.GLFW_KEY_LEFT_SHIFT, "left.shift"),
            Map.entry(GLFW.GLFW_KEY_LEFT_CONTROL, "left.control"), Map.entry(GLFW.GLFW_KEY_LEFT_ALT, "left.alt"), Map.entry(GLFW.GLFW_KEY_RIGHT_SHIFT, "right.shift"),
            Map.entry(GLFW.GLFW_KEY_RIGHT_CONTROL, "right.control"), Map.entry(GLFW.GLFW_KEY_RIGHT_ALT, "right.alt"));

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type m_84868_() { // getType
            return type;
        }

        public int m_84873_() { // getValue
            return value;
        }

        // Printable keys show their character (as GLFW's key name would), the others a worded name.
        public Component m_84875_() { // getDisplayName
            if (type == Type.KEYSYM && value >= 39 && value <= 96)
                return Component.m_237113_(String.valueOf((char) value));
            String tail = name.substring(name.indexOf('.', 4) + 1);
            StringBuilder sb = new StringBuilder();
            for (String w : tail.split("\\.")) {
                if (w.isEmpty()) continue;
                if (sb.length() > 0) sb.append(' ');
                sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
            }
            return Component.m_237113_(type == Type.MOUSE ? sb + " Button" : sb.toString());
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
