// Stand-in for Minecraft's NumericTag (host, not rebuilt): a number tag readable as any number type.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number number();

    public long asLong() { return number().longValue(); }

    public int asInt() { return number().intValue(); }

    public byte asByte() { return number().byteValue(); }

    public float asFloat() { return number().floatValue(); }

    public double asDouble() { return number().doubleValue(); }

    @Override public Tag m_6426_() { return this; }

    @Override public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && number().equals(((NumericTag) o).number());
    }

    @Override public int hashCode() { return number().hashCode(); }
}
