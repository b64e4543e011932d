// Stand-in for Minecraft's Llama (host, not rebuilt): the llama with its coat ("Variant").
package net.minecraft.world.entity.animal.horse;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Llama extends AbstractChestedHorse {
    private Variant variant = Variant.CREAMY;

    public Llama(EntityType<? extends Llama> type, Level level) { super(type, level); }

    public Variant m_28554_() { return variant; } // getVariant

    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("Variant", variant.ordinal()); }

    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Variant")) variant = Variant.values()[Math.floorMod(tag.m_128451_("Variant"), Variant.values().length)];
    }

    public enum Variant {
        CREAMY("creamy"), WHITE("white"), BROWN("brown"), GRAY("gray");

        private final String name;

        Variant(String name) { this.name = name; }

        public String m_7912_() { return name; } // getSerializedName
    }
}
