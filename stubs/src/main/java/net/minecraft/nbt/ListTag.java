// Stand-in for Minecraft's ListTag (host, not rebuilt): a list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public byte m_7264_() { return type; } // getElementType()

    private void check(Tag t) {
        if (t == null || t.m_7060_() == 0) throw new UnsupportedOperationException("Cannot add an empty tag to a list");
        if (type == 0) type = t.m_7060_();
        else if (type != t.m_7060_()) throw new UnsupportedOperationException("Trying to add tag of type " + t.m_7060_() + " to list of " + type);
    }

    @Override public Tag get(int i) { return list.get(i); }

    @Override public int size() { return list.size(); }

    @Override public Tag set(int i, Tag t) {
        if (list.size() == 1) type = 0;
        check(t);
        return list.set(i, t);
    }

    @Override public void add(int i, Tag t) {
        check(t);
        list.add(i, t);
    }

    @Override public Tag remove(int i) {
        Tag t = list.remove(i);
        if (list.isEmpty()) type = 0;
        return t;
    }

    public CompoundTag m_128728_(int i) { // getCompound(i)
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String m_128778_(int i) { // getString(i)
        if (i < 0 || i >= list.size()) return "";
        Tag t = list.get(i);
        return t instanceof StringTag ? t.m_7916_() : t.toString();
    }

    public double m_128772_(int i) { // getDouble(i)
        return i >= 0 && i < list.size() && list.get(i) instanceof DoubleTag t ? t.asDouble() : 0.0;
    }

    @Override public byte m_7060_() { return 9; }

    @Override public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.m_6426_());
        return copy;
    }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? 0 : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }

    @Override public int hashCode() { return list.hashCode(); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i > 0 ? "," : "").append(list.get(i));
        return b.append(']').toString();
    }
}
