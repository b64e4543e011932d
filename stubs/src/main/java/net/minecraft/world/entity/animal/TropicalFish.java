// Stand-in for Minecraft's TropicalFish (host, not rebuilt): the tropical fish with its packed variant ("Variant") and the pattern list.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TropicalFish extends AbstractFish {
    private int packedVariant;

    public TropicalFish(EntityType<? extends TropicalFish> type, Level level) { super(type, level); }

    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("Variant", packedVariant); }
    @Override protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); if (tag.m_128441_("Variant")) packedVariant = tag.m_128451_("Variant"); }

    public enum Pattern { KOB, SUNSTREAK, SNOOPER, DASHER, BRINELY, SPOTTY, FLOPPER, STRIPEY, GLITTER, BLOCKFISH, BETTY, CLAYFISH }
}
