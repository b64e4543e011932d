// Stand-in for Minecraft's SoundSource (host, not rebuilt): the sound categories the mod names.
package net.minecraft.sounds;

public enum SoundSource { HOSTILE, NEUTRAL, PLAYERS, BLOCKS }
