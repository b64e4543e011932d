// Stand-in for Minecraft's Bee (host, not rebuilt): the bee and its has-stung flag ("HasStung").
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Bee extends Animal implements FlyingAnimal {
    private boolean hasStung;

    public Bee(EntityType<? extends Bee> type, Level level) { super(type, level); }

    public boolean m_27857_() { return hasStung; } // hasStung

    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128379_("HasStung", hasStung); }
    @Override protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); if (tag.m_128441_("HasStung")) hasStung = tag.m_128471_("HasStung"); }
}
