// Stand-in for Minecraft's VoxelShape (host, not rebuilt): a block-local shape as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean m_83281_() { return boxes.isEmpty(); } // isEmpty()

    /** Host side: highest y of the shape (0 when empty). */
    public double maxY() {
        double m = 0.0;
        for (AABB b : boxes) m = Math.max(m, b.f_82292_);
        return m;
    }
}
