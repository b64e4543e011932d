// Stand-in for Minecraft's ThrownEnderpearl (host, not rebuilt): a thrown pearl; where it lands its thrower is teleported and takes 5 fall damage.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ThrownEnderpearl extends ThrowableItemProjectile {
    public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) { super(type, level); }
    public ThrownEnderpearl(Level level, LivingEntity thrower) { super(EntityType.ENDER_PEARL, thrower, level); }

    @Override
    protected void m_5790_(EntityHitResult hit) { // onHitEntity
        hit.m_82443_().m_6469_(m_9236_().m_269111_().m_269390_(this, m_19749_()), 0.0F);
        land(hit.m_82450_());
    }

    @Override protected void m_8060_(BlockHitResult hit) { land(hit.m_82450_()); } // onHitBlock

    private void land(Vec3 at) {
        Entity owner = m_19749_();
        if (owner == null || !owner.m_6084_() || owner.m_9236_() != m_9236_()) return;
        owner.m_8127_();
        owner.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        owner.m_183634_();
        owner.m_6469_(m_269291_().m_268989_(), 5.0F);
    }
}
