// Stand-in for Minecraft's SimpleParticleType (host, not rebuilt): a particle type that is its own options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    @Override public SimpleParticleType m_6012_() { return this; }
}
