// Stand-in for Minecraft's EntityDataAccessor (host, not rebuilt): a synced entity field's id.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int m_135015_) { // getId()
}
