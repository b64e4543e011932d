// Stand-in for Minecraft's Zoglin (host, not rebuilt): the zoglin with its baby flag ("IsBaby"; a baby is half size).
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Zoglin extends Monster {
    private boolean baby;

    public Zoglin(EntityType<? extends Zoglin> type, Level level) { super(type, level); }

    @Override public boolean m_6162_() { return baby; } // isBaby
    @Override public float m_6134_() { return baby ? 0.5F : 1.0F; } // getScale
    public void m_6863_(boolean baby) { this.baby = baby; m_6210_(); } // setBaby

    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); if (baby) tag.m_128379_("IsBaby", true); }
    @Override protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); if (tag.m_128441_("IsBaby")) m_6863_(tag.m_128471_("IsBaby")); }
}
