// Stand-in for Minecraft's Parrot (host, not rebuilt): the parrot with its colour variant ("Variant").
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class Parrot extends TamableAnimal implements FlyingAnimal {
    private Variant variant = Variant.RED_BLUE;

    public Parrot(EntityType<? extends Parrot> type, Level level) { super(type, level); }

    @Override protected net.minecraft.sounds.SoundEvent m_7515_() { return net.minecraft.sounds.SoundEvents.f_12188_; } // getAmbientSound

    public Variant m_28554_() { return variant; } // getVariant
    public void m_28464_(Variant variant) { this.variant = variant; } // setVariant

    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("Variant", variant.m_262504_()); }
    @Override protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); if (tag.m_128441_("Variant")) variant = Variant.m_262398_(tag.m_128451_("Variant")); }

    public enum Variant {
        RED_BLUE("red_blue"), BLUE("blue"), GREEN("green"), YELLOW_BLUE("yellow_blue"), GRAY("gray");

        private final String name;

        Variant(String name) { this.name = name; }

        public int m_262504_() { return ordinal(); } // getId
        public String m_7912_() { return name; } // getSerializedName
        public static Variant m_262398_(int id) { return values()[Math.floorMod(id, values().length)]; } // byId
    }
}
