// Stand-in for Minecraft's Fox (host, not rebuilt): the fox with its type ("Type").
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Fox extends Animal {
    private Type variant = Type.RED;

    public Fox(EntityType<? extends Fox> type, Level level) { super(type, level); }

    public Type m_28554_() { return variant; } // getVariant

    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128359_("Type", variant.m_7912_()); }

    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        for (Type t : Type.values()) if (t.m_7912_().equals(tag.m_128461_("Type"))) variant = t;
    }

    public enum Type {
        RED("red"), SNOW("snow");

        private final String name;

        Type(String name) { this.name = name; }

        public String m_7912_() { return name; } // getSerializedName
    }
}
