// Stand-in for Minecraft's RegistryAccess (host, not rebuilt): finds a registry by its key among BuiltInRegistries' registries.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    /** The host's one access over every registry (what a Level's m_9598_() hands out). */
    RegistryAccess BUILTIN = new RegistryAccess() { };

    @SuppressWarnings("unchecked")
    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) { // registryOrThrow(key)
        Registry<?> r = BuiltInRegistries.byKey(key.m_135782_());
        if (r == null) throw new IllegalStateException("Missing registry: " + key.m_135782_());
        return (Registry<E>) r;
    }
}
