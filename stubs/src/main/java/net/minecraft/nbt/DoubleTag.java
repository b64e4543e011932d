// Stand-in for Minecraft's DoubleTag (host, not rebuilt): one double value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) { this.value = value; }

    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }

    @Override public Number number() { return value; }

    @Override public byte m_7060_() { return 6; }

    @Override public void write(DataOutput out) throws IOException { out.writeDouble(value); }

    @Override public String toString() { return value + "d"; }
}
