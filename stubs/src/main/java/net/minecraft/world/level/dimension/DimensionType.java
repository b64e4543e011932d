// Stand-in for Minecraft's DimensionType (host, not rebuilt): the dimension flags the mod reads.
package net.minecraft.world.level.dimension;

public class DimensionType {
    public final boolean f_63857_; // ultraWarm

    public DimensionType(boolean ultraWarm) { this.f_63857_ = ultraWarm; }

    public boolean f_63857_() { return f_63857_; } // ultraWarm()
}
