// Stand-in for Minecraft's PiglinBrute (host, not rebuilt): the piglin brute, made by its EntityType, with its base classes' behaviour.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PiglinBrute extends AbstractPiglin {
    public PiglinBrute(EntityType<? extends PiglinBrute> type, Level level) { super(type, level); }
}
