// Stand-in for Minecraft's ParticleOptions (host, not rebuilt): a particle to spawn, by its type.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> m_6012_(); // getType()
}
