// Stand-in for Minecraft's EntityDimensions (host, not rebuilt): width, height, fixed flag, scaling and the box at a position.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

public class EntityDimensions {
    public final float f_20377_; // width
    public final float f_20378_; // height
    public final boolean f_20379_; // fixed

    public EntityDimensions(float width, float height, boolean fixed) {
        this.f_20377_ = width;
        this.f_20378_ = height;
        this.f_20379_ = fixed;
    }

    public static EntityDimensions m_20395_(float width, float height) { return new EntityDimensions(width, height, false); } // scalable
    public static EntityDimensions m_20398_(float width, float height) { return new EntityDimensions(width, height, true); } // fixed

    public EntityDimensions m_20388_(float factor) { return m_20390_(factor, factor); } // scale

    public EntityDimensions m_20390_(float w, float h) { // scale(width, height)
        return f_20379_ || w == 1.0F && h == 1.0F ? this : m_20395_(f_20377_ * w, f_20378_ * h);
    }

    public AABB m_20384_(double x, double y, double z) { // makeBoundingBox
        double r = f_20377_ / 2.0;
        return new AABB(x - r, y, z - r, x + r, y + f_20378_, z + r);
    }

    @Override
    public String toString() { return "EntityDimensions w=" + f_20377_ + ", h=" + f_20378_ + ", fixed=" + f_20379_; }
}
