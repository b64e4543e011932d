// Stand-in for Minecraft's Goat (host, not rebuilt): the goat with its horns and screaming flag ("HasLeftHorn", "HasRightHorn", "IsScreamingGoat").
package net.minecraft.world.entity.animal.goat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Goat extends Animal {
    private boolean leftHorn = true, rightHorn = true, screaming;

    public Goat(EntityType<? extends Goat> type, Level level) { super(type, level); }

    public boolean m_218758_() { return leftHorn; } // hasLeftHorn
    public boolean m_218759_() { return rightHorn; } // hasRightHorn
    public boolean m_149397_() { return screaming; } // isScreamingGoat

    @Override protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("IsScreamingGoat", screaming);
        tag.m_128379_("HasLeftHorn", leftHorn);
        tag.m_128379_("HasRightHorn", rightHorn);
    }

    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("IsScreamingGoat")) screaming = tag.m_128471_("IsScreamingGoat");
        if (tag.m_128441_("HasLeftHorn")) leftHorn = tag.m_128471_("HasLeftHorn");
        if (tag.m_128441_("HasRightHorn")) rightHorn = tag.m_128471_("HasRightHorn");
    }
}
