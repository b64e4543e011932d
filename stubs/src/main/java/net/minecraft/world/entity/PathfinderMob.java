// Stand-in for Minecraft's PathfinderMob (host, not rebuilt): a mob that walks paths (plain: the mob class for types without their own).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class PathfinderMob extends Mob {
    public PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
