// Stand-in for Minecraft's PolarBear (host, not rebuilt): the polar bear, made by its EntityType, with its base classes' behaviour.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PolarBear extends Animal {
    public PolarBear(EntityType<? extends PolarBear> type, Level level) { super(type, level); }
}
