// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.DoubleTag: one double value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double data;

    public DoubleTag(double data) { this.data = data; }

    /**
     * New tag each call; the game shares one zero tag.
     */
    public static DoubleTag m_128500_(double data) { return new DoubleTag(data); }

    @Override public byte m_7060_() { return TAG_DOUBLE; }
    @Override public Tag m_6426_() { return this; }
    @Override public Number m_7263_() { return data; }
    @Override public void write(DataOutput out) throws IOException { out.writeDouble(data); }
}
