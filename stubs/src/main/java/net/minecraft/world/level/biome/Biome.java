// Stand-in for Minecraft's Biome (host, not rebuilt): a biome, known by its registry key through its holder.
package net.minecraft.world.level.biome;

public class Biome {
}
