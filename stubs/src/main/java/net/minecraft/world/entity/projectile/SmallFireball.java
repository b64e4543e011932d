// Stand-in for Minecraft's SmallFireball (host, not rebuilt): the blaze fireball; sets what it hits on fire and hurts it.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class SmallFireball extends Fireball {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) { super(type, level); }

    @Override
    protected void m_5790_(EntityHitResult hit) { // onHitEntity: 5 s of fire, 5 damage
        Entity target = hit.m_82443_(), owner = m_19749_();
        int fire = target.m_20094_();
        target.m_20254_(5);
        if (!target.m_6469_(m_9236_().m_269111_().source(DamageTypes.FIREBALL, this, owner), 5.0F)) target.m_7311_(fire);
    }
}
