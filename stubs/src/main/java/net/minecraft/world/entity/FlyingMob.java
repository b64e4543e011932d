// Stand-in for Minecraft's FlyingMob (host, not rebuilt): a mob that flies, so no gravity pulls it.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class FlyingMob extends Mob {
    protected FlyingMob(EntityType<? extends FlyingMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected boolean flying() { return true; }
}
