// Stand-in for Minecraft's Salmon (host, not rebuilt): the salmon, made by its EntityType, with its base classes' behaviour.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Salmon extends AbstractFish {
    public Salmon(EntityType<? extends Salmon> type, Level level) { super(type, level); }
}
