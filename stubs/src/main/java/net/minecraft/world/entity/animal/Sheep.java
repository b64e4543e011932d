// Stand-in for Minecraft's Sheep (host, not rebuilt): the sheep with its wool colour ("Color") and sheared flag ("Sheared").
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    private DyeColor color = DyeColor.WHITE;
    private boolean sheared;

    public Sheep(EntityType<? extends Sheep> type, Level level) { super(type, level); }

    public DyeColor m_29874_() { return color; } // getColor
    public void m_29855_(DyeColor color) { this.color = color; } // setColor
    public void m_29878_(boolean sheared) { this.sheared = sheared; } // setSheared

    @Override protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Sheared", sheared);
        tag.m_128344_("Color", (byte) color.m_41060_());
    }

    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Sheared")) sheared = tag.m_128471_("Sheared");
        if (tag.m_128441_("Color")) color = DyeColor.m_41053_(tag.m_128445_("Color"));
    }
}
