// Stand-in for Minecraft's LightLayer (host, not rebuilt): the two light kinds.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
