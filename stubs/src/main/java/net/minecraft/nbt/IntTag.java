// Stand-in for Minecraft's IntTag (host, not rebuilt): one int value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) { this.value = value; }

    public static IntTag valueOf(int value) { return new IntTag(value); }

    @Override public Number number() { return value; }

    @Override public byte m_7060_() { return 3; }

    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }

    @Override public String toString() { return value + ""; }
}
