// Stand-in for Minecraft's AbstractHurtingProjectile (host, not rebuilt): a projectile flying straight by its motion (fireballs, skulls).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractHurtingProjectile extends Projectile {
    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) { super(type, level); }
}
