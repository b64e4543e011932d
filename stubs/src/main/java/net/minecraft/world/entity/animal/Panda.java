// Stand-in for Minecraft's Panda (host, not rebuilt): the panda with its main and hidden genes ("MainGene", "HiddenGene").
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Panda extends Animal {
    private Gene mainGene = Gene.NORMAL, hiddenGene = Gene.NORMAL;

    public Panda(EntityType<? extends Panda> type, Level level) { super(type, level); }

    public Gene m_29154_() { return mainGene; } // getMainGene
    public Gene m_29155_() { return hiddenGene; } // getHiddenGene

    @Override protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("MainGene", mainGene.m_7912_());
        tag.m_128359_("HiddenGene", hiddenGene.m_7912_());
    }

    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        mainGene = Gene.byName(tag.m_128461_("MainGene"), mainGene);
        hiddenGene = Gene.byName(tag.m_128461_("HiddenGene"), hiddenGene);
    }

    public enum Gene {
        NORMAL("normal"), LAZY("lazy"), WORRIED("worried"), PLAYFUL("playful"), BROWN("brown"), WEAK("weak"), AGGRESSIVE("aggressive");

        private final String name;

        Gene(String name) { this.name = name; }

        public String m_7912_() { return name; } // getSerializedName

        static Gene byName(String name, Gene fallback) {
            for (Gene g : values()) if (g.name.equals(name)) return g;
            return fallback;
        }
    }
}
