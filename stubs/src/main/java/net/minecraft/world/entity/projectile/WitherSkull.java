// Stand-in for Minecraft's WitherSkull (host, not rebuilt): the wither's skull; hurts what it hits and withers it.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class WitherSkull extends AbstractHurtingProjectile {
    public WitherSkull(EntityType<? extends WitherSkull> type, Level level) { super(type, level); }

    @Override
    protected void m_5790_(EntityHitResult hit) { // onHitEntity: 8 damage and 10 s of wither
        if (hit.m_82443_().m_6469_(m_9236_().m_269111_().source(DamageTypes.WITHER_SKULL, this, m_19749_()), 8.0F)
                && hit.m_82443_() instanceof LivingEntity living) living.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 200, 1));
    }
}
