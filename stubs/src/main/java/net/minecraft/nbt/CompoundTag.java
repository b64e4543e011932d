// Stand-in for Minecraft's CompoundTag (host, not rebuilt): a named-tag map with typed put/get, type checks, copy, merge, binary and text form.
package net.minecraft.nbt;

import java.io.*;
import java.util.*;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Set<String> m_128431_() { return tags.keySet(); } // getAllKeys()

    public boolean m_128456_() { return tags.isEmpty(); } // isEmpty()

    public Tag m_128365_(String key, Tag value) { // put
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void m_128344_(String key, byte v) { tags.put(key, ByteTag.valueOf(v)); } // putByte

    public void m_128379_(String key, boolean v) { m_128344_(key, (byte) (v ? 1 : 0)); } // putBoolean

    public void m_128405_(String key, int v) { tags.put(key, IntTag.valueOf(v)); } // putInt

    public void m_128356_(String key, long v) { tags.put(key, LongTag.valueOf(v)); } // putLong

    public void m_128350_(String key, float v) { tags.put(key, FloatTag.valueOf(v)); } // putFloat

    public void m_128347_(String key, double v) { tags.put(key, DoubleTag.valueOf(v)); } // putDouble

    public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); } // putString

    public void m_128385_(String key, int[] v) { tags.put(key, new IntArrayTag(v)); } // putIntArray

    public void m_128362_(String key, UUID id) { tags.put(key, NbtUtils.m_129226_(id)); } // putUUID

    public Tag m_128423_(String key) { return tags.get(key); } // get

    public byte m_128435_(String key) { // getTagType
        Tag t = tags.get(key);
        return t == null ? 0 : t.m_7060_();
    }

    public boolean m_128441_(String key) { return tags.containsKey(key); } // contains

    public boolean m_128425_(String key, int type) { // contains(key, type); 99 = any number
        byte t = m_128435_(key);
        return t == type || (type == 99 && t >= 1 && t <= 6);
    }

    public boolean m_128403_(String key) { // hasUUID
        return tags.get(key) instanceof IntArrayTag a && a.m_128648_().length == 4;
    }

    public UUID m_128342_(String key) { return NbtUtils.m_129233_(tags.get(key)); } // getUUID (throws when absent)

    private NumericTag num(String key) { return tags.get(key) instanceof NumericTag n ? n : null; }

    public byte m_128445_(String key) { NumericTag n = num(key); return n == null ? 0 : n.asByte(); } // getByte

    public boolean m_128471_(String key) { return m_128445_(key) != 0; } // getBoolean

    public int m_128451_(String key) { NumericTag n = num(key); return n == null ? 0 : n.asInt(); } // getInt

    public long m_128454_(String key) { NumericTag n = num(key); return n == null ? 0L : n.asLong(); } // getLong

    public float m_128457_(String key) { NumericTag n = num(key); return n == null ? 0f : n.asFloat(); } // getFloat

    public double m_128459_(String key) { NumericTag n = num(key); return n == null ? 0.0 : n.asDouble(); } // getDouble

    public String m_128461_(String key) { // getString
        Tag t = tags.get(key);
        return t instanceof StringTag ? t.m_7916_() : "";
    }

    public int[] m_128465_(String key) { // getIntArray
        return tags.get(key) instanceof IntArrayTag a ? a.m_128648_() : new int[0];
    }

    public CompoundTag m_128469_(String key) { // getCompound
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag m_128437_(String key, int type) { // getList(key, elementType)
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.m_7264_() == type)) return l;
        return new ListTag();
    }

    public void m_128473_(String key) { tags.remove(key); } // remove

    public CompoundTag m_128391_(CompoundTag other) { // merge (deep for nested compounds)
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag v = e.getValue();
            if (v instanceof CompoundTag oc && tags.get(e.getKey()) instanceof CompoundTag mine) mine.m_128391_(oc);
            else tags.put(e.getKey(), v.m_6426_());
        }
        return this;
    }

    @Override public byte m_7060_() { return 10; }

    @Override public CompoundTag m_6426_() { // copy (deep)
        CompoundTag c = new CompoundTag();
        for (Map.Entry<String, Tag> e : tags.entrySet()) c.tags.put(e.getKey(), e.getValue().m_6426_());
        return c;
    }

    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    /** Host side: this compound as bytes (and back with fromBytes). */

    @Override public boolean equals(Object o) { return o == this || o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        List<String> keys = new ArrayList<>(tags.keySet());
        Collections.sort(keys);
        StringBuilder b = new StringBuilder("{");
        for (String k : keys) {
            if (b.length() > 1) b.append(',');
            b.append(k.matches("[A-Za-z0-9._+-]+") ? k : Tag.quote(k)).append(':').append(tags.get(k));
        }
        return b.append('}').toString();
    }
}
