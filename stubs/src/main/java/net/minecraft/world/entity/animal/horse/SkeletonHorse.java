// Stand-in for Minecraft's SkeletonHorse (host, not rebuilt): the skeleton horse, made by its EntityType, with its base classes' behaviour.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SkeletonHorse extends AbstractHorse {
    public SkeletonHorse(EntityType<? extends SkeletonHorse> type, Level level) { super(type, level); }
}
