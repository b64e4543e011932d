// Stand-in for Minecraft's Shulker (host, not rebuilt): the shulker with its colour ("Color", 16 = none) and peek amount ("Peek").
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Shulker extends AbstractGolem implements Enemy {
    private DyeColor f_103851_; // colour, null = the default one; read by name through reflection
    private int peek;

    public Shulker(EntityType<? extends Shulker> type, Level level) { super(type, level); }

    @Override protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128344_("Peek", (byte) peek);
        tag.m_128344_("Color", (byte) (f_103851_ == null ? 16 : f_103851_.m_41060_()));
    }

    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Peek")) peek = tag.m_128445_("Peek");
        if (tag.m_128441_("Color")) {
            int c = tag.m_128445_("Color");
            f_103851_ = c >= 0 && c < 16 ? DyeColor.m_41053_(c) : null;
        }
    }
}
