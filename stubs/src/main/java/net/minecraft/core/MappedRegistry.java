// Stand-in for Minecraft's MappedRegistry (host, not rebuilt): insertion-ordered id <-> value maps with holders; the one store behind BuiltInRegistries and ForgeRegistries.
package net.minecraft.core;

import java.util.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final String[] bootstrapClasses;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private boolean bootstrapped;

    /** bootstrapClasses: classes whose constants register themselves here; loaded on first lookup. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId, String... bootstrapClasses) {
        this.key = key;
        this.defaultId = defaultId;
        this.bootstrapClasses = bootstrapClasses;
    }

    private void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        for (String c : bootstrapClasses) {
            try {
                Class.forName(c, true, MappedRegistry.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
            }
        }
    }

    @Override public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.m_135782_());
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.m_135785_(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return value;
    }

    @Override public ResourceLocation m_7981_(T value) {
        bootstrap();
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.m_205785_().m_135782_();
    }

    @Override public T m_7745_(ResourceLocation id) {
        bootstrap();
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        if (ref == null && defaultId != null) ref = byId.get(defaultId);
        return ref == null ? null : ref.m_203334_();
    }

    /** Like get(id) but null when absent, even for a registry with a default entry. */
    public T getValue(ResourceLocation id) {
        bootstrap();
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref == null ? null : ref.m_203334_();
    }

    @Override public Holder.Reference<T> m_246971_(ResourceKey<T> k) {
        bootstrap();
        Holder.Reference<T> ref = byId.get(k.m_135782_());
        if (ref == null) throw new IllegalStateException("Missing key in " + key.m_135782_() + ": " + k.m_135782_());
        return ref;
    }

    /** Holder of a registered value, or null. */
    public Holder.Reference<T> holderOf(T value) {
        bootstrap();
        return byValue.get(value);
    }

    @Override public ResourceKey<? extends Registry<T>> m_123023_() { return key; }

    @Override public boolean containsKey(ResourceLocation id) {
        bootstrap();
        return byId.containsKey(id);
    }

    @Override public Set<ResourceLocation> keySet() {
        bootstrap();
        return Collections.unmodifiableSet(byId.keySet());
    }

    public List<T> values() {
        bootstrap();
        List<T> out = new ArrayList<>(byId.size());
        for (Holder.Reference<T> r : byId.values()) out.add(r.m_203334_());
        return out;
    }

    @Override public Iterator<T> iterator() { return values().iterator(); }

    @Override public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
