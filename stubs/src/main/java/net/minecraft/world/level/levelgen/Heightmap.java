// Stand-in for Minecraft's Heightmap (host, not rebuilt): the heightmap kinds a height query names.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types { WORLD_SURFACE, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES }
}
