// Stand-in for Minecraft's ThrownTrident (host, not rebuilt): a thrown trident that hurts what it hits.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class ThrownTrident extends AbstractArrow {
    private final ItemStack tridentItem;

    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) { super(type, level); tridentItem = ItemStack.f_41583_; }

    public ThrownTrident(Level level, LivingEntity shooter, ItemStack stack) {
        super(EntityType.TRIDENT, shooter, level);
        tridentItem = stack.m_41777_();
    }

    @Override
    protected void m_5790_(EntityHitResult hit) { // onHitEntity: 8 damage
        Entity owner = m_19749_();
        hit.m_82443_().m_6469_(m_9236_().m_269111_().source(DamageTypes.TRIDENT, this, owner == null ? this : owner), 8.0F);
    }
}
