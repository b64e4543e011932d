// Stand-in for Minecraft's FriendlyByteBuf (host, not rebuilt): a growable byte buffer read back in write order, with the game's var-ints, strings, ids, UUIDs, positions and NBT.
package net.minecraft.network;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int writerIndex, readerIndex;

    public FriendlyByteBuf() {
    }

    /** Host side: a buffer that reads the bytes another one wrote. */
    public FriendlyByteBuf(byte[] bytes) {
        data = Arrays.copyOf(bytes, Math.max(bytes.length, 16));
        writerIndex = bytes.length;
    }

    public int readableBytes() { return writerIndex - readerIndex; }

    /** Host side: the written, not yet read bytes. */
    public byte[] toByteArray() { return Arrays.copyOfRange(data, readerIndex, writerIndex); }

    private void ensure(int n) {
        if (writerIndex + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + n));
    }

    private void check(int n) {
        if (readerIndex + n > writerIndex)
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + n + ") exceeds writerIndex(" + writerIndex + ")");
    }

    public FriendlyByteBuf writeByte(int v) {
        ensure(1);
        data[writerIndex++] = (byte) v;
        return this;
    }

    public byte readByte() {
        check(1);
        return data[readerIndex++];
    }

    public FriendlyByteBuf writeBytes(byte[] b) {
        ensure(b.length);
        System.arraycopy(b, 0, data, writerIndex, b.length);
        writerIndex += b.length;
        return this;
    }

    public byte[] readBytes(int n) {
        check(n);
        byte[] b = Arrays.copyOfRange(data, readerIndex, readerIndex + n);
        readerIndex += n;
        return b;
    }

    public FriendlyByteBuf writeBoolean(boolean v) { return writeByte(v ? 1 : 0); }

    public boolean readBoolean() { return readByte() != 0; }

    public FriendlyByteBuf writeShort(int v) { return writeByte(v >> 8).writeByte(v); }

    public short readShort() { return (short) ((readByte() & 0xFF) << 8 | (readByte() & 0xFF)); }

    public FriendlyByteBuf writeInt(int v) { return writeShort(v >> 16).writeShort(v); }

    public int readInt() { return (readShort() & 0xFFFF) << 16 | (readShort() & 0xFFFF); }

    public FriendlyByteBuf writeLong(long v) { return writeInt((int) (v >> 32)).writeInt((int) v); }

    public long readLong() { return (long) readInt() << 32 | (readInt() & 0xFFFFFFFFL); }

    public FriendlyByteBuf writeFloat(float v) { return writeInt(Float.floatToIntBits(v)); }

    public float readFloat() { return Float.intBitsToFloat(readInt()); }

    public FriendlyByteBuf writeDouble(double v) { return writeLong(Double.doubleToLongBits(v)); }

    public double readDouble() { return Double.longBitsToDouble(readLong()); }

    public FriendlyByteBuf m_130130_(int v) { // writeVarInt
        while ((v & ~0x7F) != 0) {
            writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        return writeByte(v);
    }

    public int m_130242_() { // readVarInt
        int v = 0, shift = 0;
        byte b;
        do {
            b = readByte();
            v |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return v;
    }

    public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, 32767); } // writeUtf

    public FriendlyByteBuf m_130072_(String s, int max) { // writeUtf(s, maxLength)
        if (s.length() > max) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + max + ")");
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        m_130130_(b.length);
        return writeBytes(b);
    }

    public String m_130277_() { return m_130136_(32767); } // readUtf

    public String m_130136_(int max) { // readUtf(maxLength)
        int n = m_130242_();
        if (n < 0 || n > max * 3) throw new IllegalArgumentException("The received encoded string buffer length is out of range: " + n);
        return new String(readBytes(n), StandardCharsets.UTF_8);
    }

    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); } // writeResourceLocation

    public ResourceLocation m_130281_() { return new ResourceLocation(m_130136_(32767)); } // readResourceLocation

    public FriendlyByteBuf m_130077_(UUID id) { // writeUUID
        return writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits());
    }

    public UUID m_130259_() { return new UUID(readLong(), readLong()); } // readUUID

    public FriendlyByteBuf m_130064_(BlockPos pos) { return writeLong(pos.m_121878_()); } // writeBlockPos

    public BlockPos m_130135_() { return BlockPos.m_122022_(readLong()); } // readBlockPos

    public FriendlyByteBuf m_130079_(CompoundTag tag) { // writeNbt (null writes an end byte)
        if (tag == null) return writeByte(0);
        writeByte(10);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            tag.write(new DataOutputStream(bytes));
            return writeBytes(bytes.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public CompoundTag m_130260_() { // readNbt
        byte type = readByte();
        if (type == 0) return null;
        if (type != 10) throw new IllegalStateException("Root tag must be a compound, was " + type);
        try {
            InputStream in = new InputStream() {
                @Override public int read() { return readerIndex < writerIndex ? data[readerIndex++] & 0xFF : -1; }
            };
            return (CompoundTag) Tag.read((byte) 10, new DataInputStream(in));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read NBT", e);
        }
    }
}
