// Stand-in for Minecraft's Arrow (host, not rebuilt): the arrow with the effects it gives the entity it hits.
package net.minecraft.world.entity.projectile;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    private final List<MobEffectInstance> effects = new ArrayList<>();

    public Arrow(EntityType<? extends Arrow> type, Level level) { super(type, level); }
    public Arrow(Level level, LivingEntity shooter) { super(EntityType.f_20548_, shooter, level); }

    public void m_36870_(MobEffectInstance effect) { effects.add(effect); } // addEffect

    @Override protected void doPostHurtEffects(LivingEntity target) {
        for (MobEffectInstance e : effects) target.m_7292_(new MobEffectInstance(e));
    }
}
