// Stand-in for Minecraft's Horse (host, not rebuilt): the horse with its packed colour and markings ("Variant").
package net.minecraft.world.entity.animal.horse;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Horse extends AbstractHorse {
    private int packedVariant;

    public Horse(EntityType<? extends Horse> type, Level level) { super(type, level); }

    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("Variant", packedVariant); }
    @Override protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); if (tag.m_128441_("Variant")) packedVariant = tag.m_128451_("Variant"); }
}
