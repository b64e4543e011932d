// Stand-in for Minecraft's ZombieVillager (host, not rebuilt): the zombie villager with its villager data ("VillagerData").
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.level.Level;

public class ZombieVillager extends Zombie {
    private VillagerData data = new VillagerData(VillagerType.f_35821_, VillagerProfession.f_35585_, 1);

    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) { super(type, level); }

    public VillagerData m_7141_() { return data; } // getVillagerData
    public void m_34375_(VillagerData data) { this.data = data; } // setVillagerData

    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128365_("VillagerData", data.save()); }
    @Override protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); if (tag.m_128441_("VillagerData")) data = VillagerData.load(tag.m_128469_("VillagerData"), data); }
}
