// Stand-in for Minecraft's AgeableMob (host, not rebuilt): age and baby state (a baby is half size), saved as "Age".
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    protected int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public int m_146764_() { return age; } // getAge
    public void m_146762_(int age) { // setAge
        boolean wasBaby = m_6162_();
        this.age = age;
        if (wasBaby != m_6162_()) m_6210_();
    }

    @Override public boolean m_6162_() { return age < 0; } // isBaby
    @Override
    public void m_6863_(boolean baby) { m_146762_(baby ? -24000 : 0); } // setBaby
    @Override public float m_6134_() { return m_6162_() ? 0.5F : 1.0F; } // getScale

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (age < 0 && !m_9236_().f_46443_) m_146762_(age + 1);
        else if (age > 0 && !m_9236_().f_46443_) m_146762_(age - 1);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Age", age);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Age")) m_146762_(tag.m_128451_("Age"));
    }
}
