// Stand-in for Minecraft's Ghast (host, not rebuilt): the ghast, made by its EntityType, with its base classes' behaviour.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.level.Level;

public class Ghast extends FlyingMob implements Enemy {
    public Ghast(EntityType<? extends Ghast> type, Level level) { super(type, level); }
}
