// Stand-in for Minecraft's ServerLevelAccessor (host, not rebuilt): the server level a spawned mob is finalized in.
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelAccessor {
}
