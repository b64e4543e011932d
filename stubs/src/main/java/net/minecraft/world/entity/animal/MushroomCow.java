// Stand-in for Minecraft's MushroomCow (host, not rebuilt): the mooshroom with its mushroom type ("Type").
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MushroomCow extends Cow {
    private MushroomType variant = MushroomType.RED;

    public MushroomCow(EntityType<? extends MushroomCow> type, Level level) { super(type, level); }

    public MushroomType m_28554_() { return variant; } // getVariant

    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128359_("Type", variant.m_7912_()); }

    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        for (MushroomType t : MushroomType.values()) if (t.m_7912_().equals(tag.m_128461_("Type"))) variant = t;
    }

    public enum MushroomType {
        RED("red"), BROWN("brown");

        private final String name;

        MushroomType(String name) { this.name = name; }

        public String m_7912_() { return name; } // getSerializedName
    }
}
