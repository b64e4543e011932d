// Stand-in for Minecraft's ResourceManager (host, not rebuilt): looks a resource up by location.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceManager {
    Optional<Resource> m_213713_(ResourceLocation location); // getResource
}
