// Stand-in for Minecraft's GameRules (host, not rebuilt): boolean rules by key, starting at their defaults.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> f_46132_ = new Key<>("mobGriefing", true); // RULE_MOBGRIEFING

    private final Map<Key<?>, BooleanValue> values = new HashMap<>();

    public boolean m_46207_(Key<BooleanValue> key) { return m_46170_(key).m_46223_(); } // getBoolean

    public BooleanValue m_46170_(Key<BooleanValue> key) { // getRule
        return values.computeIfAbsent(key, k -> new BooleanValue(k.defaultValue));
    }

    public static final class Key<T> {
        private final String id;
        private final boolean defaultValue;

        Key(String id, boolean defaultValue) { this.id = id; this.defaultValue = defaultValue; }

        @Override public String toString() { return id; }
    }

    public static class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }

        public boolean m_46223_() { return value; } // get
        public void m_46246_(boolean value, net.minecraft.server.MinecraftServer server) { this.value = value; } // set
    }
}
