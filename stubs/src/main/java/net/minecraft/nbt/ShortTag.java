// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ShortTag: one short value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short data;

    public ShortTag(short data) { this.data = data; }

    /**
     * New tag each call; the game caches -128 to 1024.
     */
    public static ShortTag m_129258_(short data) { return new ShortTag(data); }

    @Override public byte m_7060_() { return TAG_SHORT; }
    @Override public Tag m_6426_() { return this; }
    @Override public Number m_7263_() { return data; }
    @Override public void write(DataOutput out) throws IOException { out.writeShort(data); }
}
