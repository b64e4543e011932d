// Stand-in for Minecraft's TagKey (host, not rebuilt): a registry-scoped tag id whose members are a plain set of entry ids (shared by every key of the same tag).
package net.minecraft.tags;

import java.util.*;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TagKey<T> {
    private static final Map<String, Set<ResourceLocation>> MEMBERS = new HashMap<>();
    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation id) { // create
        return new TagKey<>(registry, id);
    }

    private Set<ResourceLocation> members() {
        synchronized (MEMBERS) {
            return MEMBERS.computeIfAbsent(registry.m_135782_() + "#" + location, k -> new LinkedHashSet<>());
        }
    }

    /** Host side: put entry ids into this tag. */
    public TagKey<T> add(String... ids) {
        for (String id : ids) members().add(new ResourceLocation(id));
        return this;
    }

    /** Host side: whether the entry with this id is in the tag. */
    public boolean contains(ResourceLocation id) {
        return id != null && members().contains(id);
    }

    @Override public boolean equals(Object o) {
        return o instanceof TagKey<?> t && registry.equals(t.registry) && location.equals(t.location);
    }

    @Override public int hashCode() { return 31 * registry.hashCode() + location.hashCode(); }

    @Override public String toString() { return "TagKey[" + registry.m_135782_() + " / " + location + "]"; }
}
