// Stand-in for Minecraft's Phantom (host, not rebuilt): the phantom with its size ("Size").
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.level.Level;

public class Phantom extends FlyingMob implements Enemy {
    private int phantomSize; // read by name through reflection

    public Phantom(EntityType<? extends Phantom> type, Level level) { super(type, level); }

    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("Size", phantomSize); }
    @Override protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); if (tag.m_128441_("Size")) phantomSize = Math.max(0, Math.min(64, tag.m_128451_("Size"))); }
}
