// Stand-in for Minecraft's EvokerFangs (host, not rebuilt): fangs that bite the living entities on them once (6 magic damage, not the owner) and vanish.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class EvokerFangs extends Entity {
    private static final int BITE_AT = 8, LIFE = 22;
    private LivingEntity owner;
    private int lifeTicks;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) { super(type, level); }

    public void m_36938_(LivingEntity owner) { this.owner = owner; } // setOwner

    @Override
    public void m_8119_() { // tick
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        if (++lifeTicks == BITE_AT) {
            for (LivingEntity e : m_9236_().m_45976_(LivingEntity.class, m_20191_().m_82377_(0.2, 0.0, 0.2))) {
                if (e.m_6084_() && !e.m_20147_() && e != owner)
                    e.m_6469_(m_269291_().m_269104_(this, owner), 6.0F);
            }
        }
        if (lifeTicks > LIFE) m_146870_();
    }
}
