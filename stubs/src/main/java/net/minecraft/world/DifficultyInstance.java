// Stand-in for Minecraft's DifficultyInstance (host, not rebuilt): the difficulty at a place, handed to a spawning mob.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;

    public DifficultyInstance(Difficulty base) { this.base = base; }
}
