// Stand-in for Minecraft's ServerLevelAccessor (host, not rebuilt): the server level a spawned mob is finalized in.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel m_6018_(); // getLevel
}
