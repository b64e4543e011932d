// Stand-in for Minecraft's LlamaSpit (host, not rebuilt): llama spit; a hit does 1 damage.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class LlamaSpit extends Projectile {
    public LlamaSpit(EntityType<? extends LlamaSpit> type, Level level) { super(type, level); }

    @Override protected double gravity() { return 0.06; }

    @Override
    protected void m_5790_(EntityHitResult hit) { // onHitEntity
        hit.m_82443_().m_6469_(m_9236_().m_269111_().source(DamageTypes.MOB_PROJECTILE, this, m_19749_()), 1.0F);
    }
}
