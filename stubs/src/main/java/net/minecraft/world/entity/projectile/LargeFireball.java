// Stand-in for Minecraft's LargeFireball (host, not rebuilt): the ghast fireball; hurts what it hits and explodes where it lands.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class LargeFireball extends Fireball {
    private int explosionPower = 1;

    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) { super(type, level); }

    @Override
    protected void m_5790_(EntityHitResult hit) { // onHitEntity: 6 damage, then the blast
        hit.m_82443_().m_6469_(m_9236_().m_269111_().source(DamageTypes.FIREBALL, this, m_19749_()), 6.0F);
        explode();
    }

    @Override protected void m_8060_(BlockHitResult hit) { explode(); } // onHitBlock

    private void explode() {
        m_9236_().m_255391_(this, m_20185_(), m_20186_(), m_20189_(), explosionPower, true, Level.ExplosionInteraction.MOB);
    }
}
