// Stand-in for Minecraft's Direction (host, not rebuilt): the six block faces with their unit steps, and the horizontal plane.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int stepX, stepZ;

    Direction(int x, int y, int z) {
        stepX = x;
        stepZ = z;
    }

    public int m_122429_() { return stepX; } // getStepX()

    public int m_122431_() { return stepZ; } // getStepZ()

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST)), VERTICAL(List.of(UP, DOWN));

        private final List<Direction> faces;

        Plane(List<Direction> faces) { this.faces = faces; }

        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
