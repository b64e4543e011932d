// Stand-in for Minecraft's FloatTag (host, not rebuilt): one float value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) { this.value = value; }

    public static FloatTag valueOf(float value) { return new FloatTag(value); }

    @Override public Number number() { return value; }

    @Override public byte m_7060_() { return 5; }

    @Override public void write(DataOutput out) throws IOException { out.writeFloat(value); }

    @Override public String toString() { return value + "f"; }
}
