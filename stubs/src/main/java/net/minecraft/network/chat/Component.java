// Stand-in for Minecraft's Component (host, not rebuilt): chat text made of literal or translated parts; getString() resolves translations through Language.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, new Object[0]); } // literal

    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, new Object[0]); } // translatable

    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args); } // translatable(key, args)
}
