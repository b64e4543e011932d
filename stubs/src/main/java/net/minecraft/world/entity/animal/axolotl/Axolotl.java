// Stand-in for Minecraft's Axolotl (host, not rebuilt): the axolotl with its colour variant ("Variant").
package net.minecraft.world.entity.animal.axolotl;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Axolotl extends Animal {
    private Variant variant = Variant.LUCY;

    public Axolotl(EntityType<? extends Axolotl> type, Level level) { super(type, level); }

    public Variant m_28554_() { return variant; } // getVariant

    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("Variant", variant.ordinal()); }

    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Variant")) variant = Variant.values()[Math.floorMod(tag.m_128451_("Variant"), Variant.values().length)];
    }

    public enum Variant { LUCY, WILD, GOLD, CYAN, BLUE }
}
