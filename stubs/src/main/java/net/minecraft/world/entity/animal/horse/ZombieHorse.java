// Stand-in for Minecraft's ZombieHorse (host, not rebuilt): the zombie horse, made by its EntityType, with its base classes' behaviour.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ZombieHorse extends AbstractHorse {
    public ZombieHorse(EntityType<? extends ZombieHorse> type, Level level) { super(type, level); }
}
