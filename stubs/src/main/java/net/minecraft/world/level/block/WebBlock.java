// Stand-in for Minecraft's WebBlock (host, not rebuilt): cobweb, a block without collision that holds back what moves inside it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class WebBlock extends Block {
    public WebBlock(String id) { super(id, false, 4.0F, new SoundType("cobweb")); }

    @Override
    public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) { // the entity is slowed as if stuck
        entity.m_20256_(entity.m_20184_().m_82542_(0.25, 0.05, 0.25));
    }
}
