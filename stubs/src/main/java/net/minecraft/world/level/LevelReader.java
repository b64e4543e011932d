// Stand-in for Minecraft's LevelReader (host, not rebuilt): a readable level of blocks.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
}
