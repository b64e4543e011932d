// Stand-in for Minecraft's Snowball (host, not rebuilt): a thrown snowball; a hit does no damage (3 to a blaze).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class Snowball extends ThrowableItemProjectile {
    public Snowball(EntityType<? extends Snowball> type, Level level) { super(type, level); }
    public Snowball(Level level, LivingEntity thrower) { super(EntityType.SNOWBALL, thrower, level); }

    @Override
    protected void m_5790_(EntityHitResult hit) { // onHitEntity
        hit.m_82443_().m_6469_(m_9236_().m_269111_().m_269390_(this, m_19749_()), hit.m_82443_() instanceof Blaze ? 3.0F : 0.0F);
    }
}
