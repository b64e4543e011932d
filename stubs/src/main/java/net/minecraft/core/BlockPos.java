// Stand-in for Minecraft's BlockPos (host, not rebuilt): an int x/y/z block position with offsets, a mutable variant, and packing.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public class BlockPos implements Comparable<BlockPos> {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0); // ZERO
    protected int x, y, z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos m_274561_(double x, double y, double z) { // containing
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos m_274446_(Vec3 v) { return m_274561_(v.f_82479_, v.f_82480_, v.f_82481_); } // containing

    public int m_123341_() { return x; } // getX()

    public int m_123342_() { return y; } // getY()

    public int m_123343_() { return z; } // getZ()

    public BlockPos m_7918_(int dx, int dy, int dz) { // offset
        return dx == 0 && dy == 0 && dz == 0 ? m_7949_() : new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos m_7494_() { return m_6630_(1); } // above()

    public BlockPos m_6630_(int n) { return m_7918_(0, n, 0); } // above(n)

    public BlockPos m_7495_() { return m_6625_(1); } // below()

    public BlockPos m_6625_(int n) { return m_7918_(0, -n, 0); } // below(n)

    public BlockPos m_7949_() { return this; } // immutable()

    public MutableBlockPos m_122032_() { return new MutableBlockPos(x, y, z); } // mutable()

    public long m_121878_() { return asLong(x, y, z); } // asLong()

    public static long asLong(int x, int y, int z) { // 26 bits x, 26 bits z, 12 bits y
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    public static BlockPos m_122022_(long packed) { // of(long)
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public double m_123331_(BlockPos o) { // distSqr
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public int m_123333_(BlockPos o) { return Math.abs(x - o.x) + Math.abs(y - o.y) + Math.abs(z - o.z); } // distManhattan

    public String m_123344_() { return x + ", " + y + ", " + z; } // toShortString()

    @Override public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override public int compareTo(BlockPos o) {
        if (y != o.y) return Integer.compare(y, o.y);
        if (z != o.z) return Integer.compare(z, o.z);
        return Integer.compare(x, o.x);
    }

    @Override public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }

        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos m_122178_(int x, int y, int z) { // set
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos m_122184_(int dx, int dy, int dz) { return m_122178_(x + dx, y + dy, z + dz); } // move

        @Override public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }

        @Override public BlockPos m_7949_() { return new BlockPos(x, y, z); }
    }
}
