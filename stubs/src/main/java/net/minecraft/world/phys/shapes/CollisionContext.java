// Stand-in for Minecraft's CollisionContext (host, not rebuilt): an entity's feet height, to say whether it stands above a shape.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    boolean m_6513_(VoxelShape shape, BlockPos pos, boolean canAscend); // isAbove(shape, pos, canAscend)

    static CollisionContext m_82750_(Entity entity) { // of(entity)
        double bottom = entity.m_20186_();
        return (shape, pos, canAscend) -> bottom > pos.m_123342_() + shape.maxY() - 1.0E-5;
    }
}
