// Stand-in for Minecraft's Chicken (host, not rebuilt): the chicken, made by its EntityType, with its base classes' behaviour.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Chicken extends Animal {
    public Chicken(EntityType<? extends Chicken> type, Level level) { super(type, level); }
}
