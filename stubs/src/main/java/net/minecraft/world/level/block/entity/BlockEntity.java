// Stand-in for Minecraft's BlockEntity (host, not rebuilt): a block's extra data at a position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    protected Level f_58857_; // level
    protected final BlockPos f_58858_; // worldPosition

    public BlockEntity(BlockPos pos, BlockState state) { this.f_58858_ = pos; }

    public void m_142339_(Level level) { this.f_58857_ = level; } // setLevel
    public BlockPos m_58899_() { return f_58858_; } // getBlockPos
}
