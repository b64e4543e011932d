// Stand-in for Minecraft's AbstractIllager (host, not rebuilt): the base of illagers, for the mod's type checks.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractIllager extends Monster {
    protected AbstractIllager(EntityType<? extends AbstractIllager> type, Level level) { super(type, level); }
}
