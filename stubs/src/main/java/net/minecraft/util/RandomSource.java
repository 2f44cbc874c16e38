// Stand-in for Minecraft 1.20.1's net.minecraft.util.RandomSource: only the members this mod calls.
package net.minecraft.util;

import java.util.Random;

/**
 * Random numbers for entity code; create() here wraps java.util.Random, while the game's create()
 * returns its own LegacyRandomSource.
 */
public interface RandomSource {
    /** create() */
    static RandomSource m_216327_() { return new Simple(new Random()); }

    int m_188502_();
    int m_188503_(int bound);
    boolean m_188499_();
    float m_188501_();
    double m_188500_();
    double m_188583_();

    default int nextInt() { return m_188502_(); }
    default int nextInt(int bound) { return m_188503_(bound); }
    default double nextDouble() { return m_188500_(); }

    /** A RandomSource over java.util.Random. */
    final class Simple implements RandomSource {
        private final Random random;
        public Simple(Random random) { this.random = random; }
        @Override public int m_188502_() { return random.nextInt(); }
        @Override public int m_188503_(int bound) {
            if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
            return random.nextInt(bound);
        }
        @Override public boolean m_188499_() { return random.nextBoolean(); }
        @Override public float m_188501_() { return random.nextFloat(); }
        @Override public double m_188500_() { return random.nextDouble(); }
        @Override public double m_188583_() { return random.nextGaussian(); }
    }
}
