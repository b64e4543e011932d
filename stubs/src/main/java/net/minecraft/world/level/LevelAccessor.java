// Stand-in for Minecraft's LevelAccessor (host, not rebuilt): a level that can be read and changed.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
}
