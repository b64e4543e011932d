// Stand-in for Minecraft's ThrowableItemProjectile (host, not rebuilt): a thrown item (snowball, potion, pearl) that falls as it flies.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class ThrowableItemProjectile extends Projectile {
    private ItemStack item = ItemStack.f_41583_;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) { super(type, level); }

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity thrower, Level level) {
        this(type, level);
        m_6034_(thrower.m_20185_(), thrower.m_20188_() - 0.1, thrower.m_20189_());
        m_5602_(thrower);
    }

    public void m_37446_(ItemStack stack) { item = stack.m_41777_(); } // setItem
    protected ItemStack item() { return item; }
    @Override protected double gravity() { return 0.03; }
}
