// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ByteTag: one byte value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte data;

    public ByteTag(byte data) { this.data = data; }

    /**
     * A new tag each call; the game reuses 256 cached ones.
     */
    public static ByteTag m_128266_(byte data) { return new ByteTag(data); }

    @Override public byte m_7060_() { return TAG_BYTE; }
    @Override public Tag m_6426_() { return this; }
    @Override public Number m_7263_() { return data; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(data); }
}
