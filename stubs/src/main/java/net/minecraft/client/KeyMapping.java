// Stand-in for Minecraft's KeyMapping (host, not rebuilt): name, category, key, down state and queued clicks; all mappings by name.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;
    boolean tapped; // released again after the client tick it was pressed in

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.m_84895_(keyCode);
        this.category = category;
        ALL.put(name, this);
    }

    public String m_90860_() { // getName
        return name;
    }

    public InputConstants.Key getKey() { // Forge
        return key;
    }

    public boolean m_90857_() { // isDown
        return isDown;
    }

    public void m_7249_(boolean down) { // setDown
        this.isDown = down;
    }

    public boolean m_90832_(int keyCode, int scanCode) { // matches
        return keyCode == -1 ? key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scanCode
                : key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keyCode;
    }

    public boolean m_90859_() { // consumeClick
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public Component m_90863_() { // getTranslatedKeyMessage
        return key.m_84875_();
    }

    // Host: a key tap - down now and one click queued; Minecraft.runTick releases it after that tick.
    public void press() {
        isDown = true;
        clickCount++;
        tapped = true;
    }

    public void release() {
        isDown = false;
        tapped = false;
    }

    public static KeyMapping byName(String name) {
        return ALL.get(name);
    }

    public static Collection<KeyMapping> all() {
        return new ArrayList<>(ALL.values());
    }

    public static List<KeyMapping> byKeyCode(int keyCode) {
        List<KeyMapping> out = new ArrayList<>();
        for (KeyMapping k : ALL.values())
            if (k.key.m_84873_() == keyCode) out.add(k);
        return out;
    }
}
