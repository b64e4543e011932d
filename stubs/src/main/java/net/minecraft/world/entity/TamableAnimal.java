// Stand-in for Minecraft's TamableAnimal (host, not rebuilt): tame flag, owner UUID and sitting, saved as "Owner"/"Sitting".
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal {
    private boolean tame;
    private boolean orderedToSit;
    private UUID ownerUUID;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean m_21824_() { return tame; } // isTame
    public void m_7105_(boolean tame) { this.tame = tame; } // setTame
    public UUID m_21805_() { return ownerUUID; } // getOwnerUUID
    public void m_21816_(UUID owner) { ownerUUID = owner; } // setOwnerUUID
    public LivingEntity m_269323_() { // getOwner
        return ownerUUID == null ? null : m_9236_().m_46003_(ownerUUID);
    }
    public boolean m_21830_(LivingEntity e) { return e != null && e.m_20148_().equals(ownerUUID); } // isOwnedBy
    public void m_21828_(net.minecraft.world.entity.player.Player player) { tame = true; ownerUUID = player.m_20148_(); } // tame
    public boolean m_21827_() { return orderedToSit; } // isOrderedToSit
    public void m_21839_(boolean sit) { orderedToSit = sit; } // setOrderedToSit

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
        tag.m_128379_("Sitting", orderedToSit);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Owner")) { ownerUUID = tag.m_128342_("Owner"); tame = true; }
        if (tag.m_128441_("Sitting")) orderedToSit = tag.m_128471_("Sitting");
    }
}
