// Stand-in for Minecraft's Registry (host, not rebuilt): id <-> value lookups over a MappedRegistry's maps.
package net.minecraft.core;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceLocation m_7981_(T value); // getKey(value)

    T m_7745_(ResourceLocation id); // get(id)

    Holder.Reference<T> m_246971_(ResourceKey<T> key); // getHolderOrThrow(key)

    ResourceKey<? extends Registry<T>> m_123023_(); // key()

    // Host side (also backs Forge's registries): add an entry, ask for ids and values.
    <V extends T> V register(ResourceLocation id, V value);

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();
}
