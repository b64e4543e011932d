// Stand-in for Minecraft's DragonFireball (host, not rebuilt): the dragon's fireball; where it lands, living entities around take magic damage.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class DragonFireball extends AbstractHurtingProjectile {
    public DragonFireball(EntityType<? extends DragonFireball> type, Level level) { super(type, level); }

    @Override protected void m_5790_(EntityHitResult hit) { burst(); } // onHitEntity
    @Override protected void m_8060_(BlockHitResult hit) { burst(); } // onHitBlock

    private void burst() { // the breath cloud, as one hit on everything within 3 blocks but the owner
        for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(3.0), e -> e != m_19749_())) {
            e.m_6469_(m_9236_().m_269111_().m_269104_(this, m_19749_()), 6.0F);
        }
    }
}
