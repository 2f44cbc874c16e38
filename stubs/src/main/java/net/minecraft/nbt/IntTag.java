// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.IntTag: one int value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    public IntTag(int data) { this.data = data; }

    /**
     * New tag each call; the game caches -128 to 1024.
     */
    public static IntTag m_128679_(int data) { return new IntTag(data); }

    @Override public byte m_7060_() { return TAG_INT; }
    @Override public Tag m_6426_() { return this; }
    @Override public Number m_7263_() { return data; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(data); }
}
