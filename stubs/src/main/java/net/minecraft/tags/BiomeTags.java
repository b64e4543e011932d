// Stand-in for Minecraft's BiomeTags (host, not rebuilt): the biome tag the mod names, with its vanilla members.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    private static final ResourceKey<Registry<Biome>> BIOME = ResourceKey.m_135788_(new ResourceLocation("minecraft", "worldgen/biome"));

    public static final TagKey<Biome> f_263828_ = TagKey.m_203882_(BIOME, new ResourceLocation("minecraft", "snow_golem_melts")) // SNOW_GOLEM_MELTS
            .add("minecraft:badlands", "minecraft:basalt_deltas", "minecraft:crimson_forest", "minecraft:desert",
                    "minecraft:eroded_badlands", "minecraft:nether_wastes", "minecraft:savanna", "minecraft:savanna_plateau",
                    "minecraft:soul_sand_valley", "minecraft:warped_forest", "minecraft:windswept_savanna", "minecraft:wooded_badlands");
}
