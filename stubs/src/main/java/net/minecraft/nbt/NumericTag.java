// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NumericTag: a tag holding one number.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number m_7263_();

    public long m_7046_() { return m_7263_().longValue(); }
    public int m_7047_() { return m_7263_().intValue(); }
    public short m_7053_() { return m_7263_().shortValue(); }
    public byte m_7063_() { return m_7263_().byteValue(); }
    public double m_7061_() { return m_7263_().doubleValue(); }
    public float m_7057_() { return m_7263_().floatValue(); }

    /**
     * Bare number in this stub; the game adds a type suffix, as in 1b or 2.5d.
     */
    @Override
    public String m_7916_() { return String.valueOf(m_7263_()); }

    @Override
    public String toString() { return m_7916_(); }

    @Override
    public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((NumericTag) o).m_7263_().equals(m_7263_()); }

    @Override
    public int hashCode() { return m_7263_().hashCode(); }
}
