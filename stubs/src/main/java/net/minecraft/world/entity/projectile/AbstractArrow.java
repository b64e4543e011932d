// Stand-in for Minecraft's AbstractArrow (host, not rebuilt): an arrow with base damage and crit flag; a hit hurts by speed x damage.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    private boolean crit;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, level);
        m_6034_(shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_());
        m_5602_(shooter);
    }

    public void m_36781_(double damage) { baseDamage = damage; } // setBaseDamage
    public void m_36762_(boolean crit) { this.crit = crit; } // setCritArrow

    @Override protected double gravity() { return 0.05; }

    @Override
    protected void m_5790_(EntityHitResult hit) { // onHitEntity
        Entity target = hit.m_82443_(), owner = m_19749_();
        int damage = (int) Math.ceil(Math.max(0.0, m_20184_().m_82553_() * baseDamage));
        if (crit) damage += m_217043_().m_188503_(damage / 2 + 2);
        if (target.m_6469_(m_9236_().m_269111_().source(DamageTypes.ARROW, this, owner == null ? this : owner), damage)
                && target instanceof LivingEntity living) doPostHurtEffects(living);
    }

    // host: what a hit living entity receives besides the damage
    protected void doPostHurtEffects(LivingEntity target) {}
}
