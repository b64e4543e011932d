// Stand-in for Minecraft's Frog (host, not rebuilt): the frog, made by its EntityType, with its base classes' behaviour.
package net.minecraft.world.entity.animal.frog;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Frog extends Animal {
    public Frog(EntityType<? extends Frog> type, Level level) { super(type, level); }
}
