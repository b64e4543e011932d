// Stand-in for Forge's ForgeRegistry (host, not rebuilt): a Forge view over the same MappedRegistry that BuiltInRegistries holds.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final MappedRegistry<V> store;

    ForgeRegistry(MappedRegistry<V> store) {
        this.store = store;
    }

    @Override
    public void register(ResourceLocation key, V value) {
        store.register(key, value);
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return store.containsKey(key);
    }

    /** The value under this id, or null (no default entry). */
    @Override
    public V getValue(ResourceLocation key) {
        return store.getValue(key);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return store.m_7981_(value);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return store.keySet();
    }

    @Override
    public Collection<V> getValues() {
        return store.values();
    }

    @Override
    public Iterator<V> iterator() {
        return store.iterator();
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + store.m_123023_().m_135782_() + "]";
    }
}
