// Stand-in for Minecraft's VoxelShape: a block-local shape made of boxes (empty or full cube here).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /** The boxes of the shape, in block-local coordinates. */
    public List<AABB> toAabbs() {
        return boxes;
    }

    /** Largest coordinate along the axis; negative infinity for an empty shape. */
    public double max(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) {
            max = Math.max(max, switch (axis.name()) {
                case "X" -> box.maxX;
                case "Y" -> box.maxY;
                default -> box.maxZ;
            });
        }
        return max;
    }

    /** Smallest coordinate along the axis; positive infinity for an empty shape. */
    public double min(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.POSITIVE_INFINITY;
        double min = Double.POSITIVE_INFINITY;
        for (AABB box : boxes) {
            min = Math.min(min, switch (axis.name()) {
                case "X" -> box.minX;
                case "Y" -> box.minY;
                default -> box.minZ;
            });
        }
        return min;
    }
}
