// Stand-in for Minecraft's Pig (host, not rebuilt): the pig, made by its EntityType, with its base classes' behaviour.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Pig extends Animal {
    public Pig(EntityType<? extends Pig> type, Level level) { super(type, level); }
}
