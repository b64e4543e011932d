// Stand-in for Minecraft's ParticleType (host, not rebuilt): a registered kind of particle.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;

public class ParticleType<T extends ParticleOptions> {
    @Override public String toString() { return String.valueOf(BuiltInRegistries.PARTICLE_TYPE.m_7981_(this)); }
}
