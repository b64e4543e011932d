// Stand-in for Minecraft's FluidTags (host, not rebuilt): the fluid tags the mod names, with their vanilla members.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    private static final ResourceKey<Registry<Fluid>> FLUID = ResourceKey.m_135788_(new ResourceLocation("minecraft", "fluid"));

    public static final TagKey<Fluid> f_13131_ = TagKey.m_203882_(FLUID, new ResourceLocation("minecraft", "water")) // WATER
            .add("minecraft:water", "minecraft:flowing_water");
    public static final TagKey<Fluid> f_13132_ = TagKey.m_203882_(FLUID, new ResourceLocation("minecraft", "lava")) // LAVA
            .add("minecraft:lava", "minecraft:flowing_lava");
}
