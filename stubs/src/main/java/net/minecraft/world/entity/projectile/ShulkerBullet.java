// Stand-in for Minecraft's ShulkerBullet (host, not rebuilt): a bullet that hurts what it hits and makes it levitate.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class ShulkerBullet extends Projectile {
    public ShulkerBullet(EntityType<? extends ShulkerBullet> type, Level level) { super(type, level); }

    @Override
    protected void m_5790_(EntityHitResult hit) { // onHitEntity: 4 damage, 10 s of levitation
        if (hit.m_82443_().m_6469_(m_9236_().m_269111_().source(DamageTypes.MOB_PROJECTILE, this, m_19749_()), 4.0F)
                && hit.m_82443_() instanceof LivingEntity living) living.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 200));
    }
}
