// Stand-in for Minecraft's Slime (host, not rebuilt): the slime with its size ("Size" = size - 1); the box scales with the size.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

public class Slime extends Mob implements Enemy {
    private int size = 1;

    public Slime(EntityType<? extends Slime> type, Level level) { super(type, level); }

    public int m_33632_() { return size; } // getSize

    public void m_7839_(int size, boolean resetHealth) { // setSize
        this.size = Math.max(1, Math.min(127, size));
        m_6210_();
        if (resetHealth) m_21153_(m_21233_());
    }

    @Override public EntityDimensions m_6972_(Pose pose) { return super.m_6972_(pose).m_20388_(0.255F * size); } // getDimensions
    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("Size", size - 1); }
    @Override protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); if (tag.m_128441_("Size")) m_7839_(tag.m_128451_("Size") + 1, false); }
}
