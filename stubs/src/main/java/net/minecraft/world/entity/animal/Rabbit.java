// Stand-in for Minecraft's Rabbit (host, not rebuilt): the rabbit with its coat ("RabbitType").
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Rabbit extends Animal {
    private Variant variant = Variant.BROWN;

    public Rabbit(EntityType<? extends Rabbit> type, Level level) { super(type, level); }

    public Variant m_28554_() { return variant; } // getVariant
    public void m_28464_(Variant variant) { this.variant = variant; } // setVariant

    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("RabbitType", variant.id); }

    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (!tag.m_128441_("RabbitType")) return;
        int id = tag.m_128451_("RabbitType");
        for (Variant v : Variant.values()) if (v.id == id) variant = v;
    }

    public enum Variant {
        BROWN(0, "brown"), WHITE(1, "white"), BLACK(2, "black"), WHITE_SPLOTCHED(3, "white_splotched"), GOLD(4, "gold"), SALT(5, "salt"), EVIL(99, "evil");

        final int id;
        private final String name;

        Variant(int id, String name) { this.id = id; this.name = name; }

        public String m_7912_() { return name; } // getSerializedName
    }
}
