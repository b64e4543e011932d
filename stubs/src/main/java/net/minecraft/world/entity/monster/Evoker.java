// Stand-in for Minecraft's Evoker (host, not rebuilt): the evoker, made by its EntityType, with its base classes' behaviour.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Evoker extends AbstractIllager {
    public Evoker(EntityType<? extends Evoker> type, Level level) { super(type, level); }
}
