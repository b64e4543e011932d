// Stand-in for Minecraft's IntArrayTag (host, not rebuilt): an int array value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public int[] m_128648_() { return data; } // getAsIntArray()

    @Override public byte m_7060_() { return 11; }

    @Override public Tag m_6426_() { return new IntArrayTag(data.clone()); }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) b.append(i > 0 ? "," : "").append(data[i]);
        return b.append(']').toString();
    }
}
