// Stand-in for Minecraft's EnderMan (host, not rebuilt): the enderman, made by its EntityType, with its base classes' behaviour.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EnderMan extends Monster {
    public EnderMan(EntityType<? extends EnderMan> type, Level level) { super(type, level); }
}
