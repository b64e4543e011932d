// Stand-in for Minecraft's Turtle (host, not rebuilt): the turtle, made by its EntityType, with its base classes' behaviour.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Turtle extends Animal {
    public Turtle(EntityType<? extends Turtle> type, Level level) { super(type, level); }
}
