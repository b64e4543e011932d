// Stand-in for Minecraft's Giant (host, not rebuilt): the giant, made by its EntityType, with its base classes' behaviour.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Giant extends Monster {
    public Giant(EntityType<? extends Giant> type, Level level) { super(type, level); }
}
