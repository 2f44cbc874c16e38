// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.LongTag: one long value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;

    public LongTag(long data) { this.data = data; }

    /**
     * New tag each call; the game caches -128 to 1024.
     */
    public static LongTag m_128882_(long data) { return new LongTag(data); }

    @Override public byte m_7060_() { return TAG_LONG; }
    @Override public Tag m_6426_() { return this; }
    @Override public Number m_7263_() { return data; }
    @Override public void write(DataOutput out) throws IOException { out.writeLong(data); }
}
