// Stand-in for Minecraft's ResourceKey (host, not rebuilt): a registry name plus an entry id.
package net.minecraft.resources;

import net.minecraft.core.Registry;

public class ResourceKey<T> {
    private static final ResourceLocation ROOT = new ResourceLocation("minecraft", "root");
    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> registry, ResourceLocation id) { // create
        return new ResourceKey<>(registry.location, id);
    }

    public static <T> ResourceKey<Registry<T>> m_135788_(ResourceLocation registryId) { // createRegistryKey
        return new ResourceKey<>(ROOT, registryId);
    }

    public ResourceLocation m_135782_() { return location; } // location()

    @Override public boolean equals(Object o) {
        return o instanceof ResourceKey<?> k && registryName.equals(k.registryName) && location.equals(k.location);
    }

    @Override public int hashCode() { return 31 * registryName.hashCode() + location.hashCode(); }

    @Override public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
}
