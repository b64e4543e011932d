// Stand-in for Minecraft's LongTag (host, not rebuilt): one long value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) { this.value = value; }

    public static LongTag valueOf(long value) { return new LongTag(value); }

    @Override public Number number() { return value; }

    @Override public byte m_7060_() { return 4; }

    @Override public void write(DataOutput out) throws IOException { out.writeLong(value); }

    @Override public String toString() { return value + "L"; }
}
