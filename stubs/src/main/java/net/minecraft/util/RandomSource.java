// Stand-in for Minecraft's RandomSource (host, not rebuilt): random numbers from a java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource m_216327_() { return new Impl(new Random()); } // create()

    static RandomSource m_216335_(long seed) { return new Impl(new Random(seed)); } // create(seed)

    Random random();

    default double m_188500_() { return random().nextDouble(); } // nextDouble

    default float m_188501_() { return random().nextFloat(); } // nextFloat

    default int m_188503_(int bound) { return random().nextInt(bound); } // nextInt(bound)

    default boolean m_188499_() { return random().nextBoolean(); } // nextBoolean

    default double m_188583_() { return random().nextGaussian(); } // nextGaussian

    record Impl(Random random) implements RandomSource {
    }
}
