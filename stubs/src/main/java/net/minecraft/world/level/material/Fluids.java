// Stand-in for Minecraft's Fluids (host, not rebuilt): empty, water and lava.
package net.minecraft.world.level.material;

public class Fluids {
    public static final Fluid f_76191_ = new Fluid("minecraft:empty"); // EMPTY
    public static final Fluid f_76193_ = new Fluid("minecraft:water"); // WATER
    public static final Fluid f_76195_ = new Fluid("minecraft:lava"); // LAVA
}
