// Stand-in for Minecraft's Cat (host, not rebuilt): the cat with its coat (registry id, "variant") and collar colour ("CollarColor").
package net.minecraft.world.entity.animal;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Cat extends TamableAnimal {
    private CatVariant variant = CatVariant.first();
    private DyeColor collarColor = DyeColor.RED;

    public Cat(EntityType<? extends Cat> type, Level level) { super(type, level); }

    public CatVariant m_28554_() { return variant; } // getVariant
    public void m_28464_(CatVariant variant) { this.variant = variant; } // setVariant
    public DyeColor m_28166_() { return collarColor; } // getCollarColor
    public void m_28131_(DyeColor color) { collarColor = color; } // setCollarColor

    @Override protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("variant", String.valueOf(BuiltInRegistries.f_256754_.m_7981_(variant)));
        tag.m_128344_("CollarColor", (byte) collarColor.m_41060_());
    }

    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("variant")) {
            CatVariant v = BuiltInRegistries.f_256754_.m_7745_(ResourceLocation.m_135820_(tag.m_128461_("variant")));
            if (v != null) variant = v;
        }
        if (tag.m_128441_("CollarColor")) collarColor = DyeColor.m_41053_(tag.m_128445_("CollarColor"));
    }
}
