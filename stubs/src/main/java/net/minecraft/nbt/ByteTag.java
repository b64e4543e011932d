// Stand-in for Minecraft's ByteTag (host, not rebuilt): one byte value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) { this.value = value; }

    public static ByteTag valueOf(byte value) { return new ByteTag(value); }

    @Override public Number number() { return value; }

    @Override public byte m_7060_() { return 1; }

    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }

    @Override public String toString() { return value + "b"; }
}
