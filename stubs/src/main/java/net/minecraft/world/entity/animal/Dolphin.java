// Stand-in for Minecraft's Dolphin (host, not rebuilt): the dolphin, made by its EntityType, with its base classes' behaviour.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Dolphin extends WaterAnimal {
    public Dolphin(EntityType<? extends Dolphin> type, Level level) { super(type, level); }
}
