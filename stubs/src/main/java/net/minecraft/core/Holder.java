// Stand-in for Minecraft's Holder (host, not rebuilt): a value with its registry key; tag checks by the key's id.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_(); // value()

    Optional<ResourceKey<T>> m_203543_(); // unwrapKey()

    default boolean m_203565_(ResourceKey<T> key) { // is(key)
        return m_203543_().map(k -> k.equals(key)).orElse(false);
    }

    default boolean m_203656_(TagKey<T> tag) { // is(tag)
        return m_203543_().map(k -> tag.contains(k.m_135782_())).orElse(false);
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> m_205785_() { return key; } // key()

        @Override public T m_203334_() { return value; }

        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
