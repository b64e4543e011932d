// Stand-in for Minecraft's VillagerData (host, not rebuilt): type, profession and level of a villager, as NBT ("type", "profession", "level").
package net.minecraft.world.entity.npc;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class VillagerData {
    private final VillagerType type;
    private final VillagerProfession profession;
    private final int level;

    public VillagerData(VillagerType type, VillagerProfession profession, int level) {
        this.type = type;
        this.profession = profession;
        this.level = Math.max(1, level);
    }

    public VillagerType m_35560_() { return type; } // getType
    public VillagerProfession m_35571_() { return profession; } // getProfession
    public int m_35576_() { return level; } // getLevel

    // host: the NBT form the entities save
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("type", String.valueOf(BuiltInRegistries.f_256934_.m_7981_(type)));
        tag.m_128359_("profession", String.valueOf(BuiltInRegistries.VILLAGER_PROFESSION.m_7981_(profession)));
        tag.m_128405_("level", level);
        return tag;
    }

    public static VillagerData load(CompoundTag tag, VillagerData fallback) {
        VillagerType t = tag.m_128441_("type") ? BuiltInRegistries.f_256934_.m_7745_(ResourceLocation.m_135820_(tag.m_128461_("type"))) : null;
        VillagerProfession p = tag.m_128441_("profession") ? BuiltInRegistries.VILLAGER_PROFESSION.getValue(ResourceLocation.m_135820_(tag.m_128461_("profession"))) : null;
        return new VillagerData(t != null ? t : fallback.type, p != null ? p : fallback.profession, tag.m_128441_("level") ? tag.m_128451_("level") : fallback.level);
    }
}
