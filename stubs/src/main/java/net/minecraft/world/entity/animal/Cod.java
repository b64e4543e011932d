// Stand-in for Minecraft's Cod (host, not rebuilt): the cod, made by its EntityType, with its base classes' behaviour.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Cod extends AbstractFish {
    public Cod(EntityType<? extends Cod> type, Level level) { super(type, level); }
}
