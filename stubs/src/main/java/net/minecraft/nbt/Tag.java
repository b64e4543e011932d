// Stand-in for Minecraft's Tag (host, not rebuilt): an NBT value with its type id, copy, text form and binary write/read.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte m_7060_(); // getId(): 1 byte, 3 int, 4 long, 5 float, 6 double, 8 string, 9 list, 10 compound, 11 int[]

    Tag m_6426_(); // copy()

    default String m_7916_() { return toString(); } // getAsString()

    /** Host side: the payload in binary form (no id, no name). */
    void write(DataOutput out) throws IOException;

    /** Host side: reads a payload of the given type id. */
    static Tag read(byte id, DataInput in) throws IOException {
        switch (id) {
            case 1: return ByteTag.valueOf(in.readByte());
            case 3: return IntTag.valueOf(in.readInt());
            case 4: return LongTag.valueOf(in.readLong());
            case 5: return FloatTag.valueOf(in.readFloat());
            case 6: return DoubleTag.valueOf(in.readDouble());
            case 8: return StringTag.m_129297_(in.readUTF());
            case 9: {
                byte type = in.readByte();
                int n = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(read(type, in));
                return list;
            }
            case 10: {
                CompoundTag tag = new CompoundTag();
                byte t;
                while ((t = in.readByte()) != 0) {
                    String key = in.readUTF();
                    tag.m_128365_(key, read(t, in));
                }
                return tag;
            }
            case 11: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            default: throw new IOException("Unknown NBT tag type " + id);
        }
    }

    /** Host side: a string in NBT text form (quoted, escaped). */
    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\');
            b.append(c);
        }
        return b.append('"').toString();
    }
}
