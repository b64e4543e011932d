// Stand-in for Minecraft's AbstractFish (host, not rebuilt): the base of fish, for the mod's type checks.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractFish extends WaterAnimal {
    protected AbstractFish(EntityType<? extends AbstractFish> type, Level level) { super(type, level); }
}
