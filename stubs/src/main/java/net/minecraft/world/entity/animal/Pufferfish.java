// Stand-in for Minecraft's Pufferfish (host, not rebuilt): the pufferfish with its puff state 0..2 ("PuffState").
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Pufferfish extends AbstractFish {
    private int puffState;

    public Pufferfish(EntityType<? extends Pufferfish> type, Level level) { super(type, level); }

    public int m_29631_() { return puffState; } // getPuffState
    public void m_29618_(int state) { puffState = state; } // setPuffState

    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("PuffState", puffState); }
    @Override protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); if (tag.m_128441_("PuffState")) puffState = Math.min(2, Math.max(0, tag.m_128451_("PuffState"))); }
}
