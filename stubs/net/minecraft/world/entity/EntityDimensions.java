// Stand-in for Minecraft's EntityDimensions: width and height of an entity's box.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record EntityDimensions(float width, float height) {

    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height);
    }

    /**
     * No fixed flag here, so scale always scales; Minecraft returns fixed dimensions unchanged.
     */
    public EntityDimensions scale(float factor) {
        return new EntityDimensions(width * factor, height * factor);
    }

    /** The box standing on (x, y, z): width around x/z, height upward from y. */
    public AABB makeBoundingBox(double x, double y, double z) {
        double half = width / 2.0;
        return new AABB(new Vec3(x - half, y, z - half), new Vec3(x + half, y + height, z + half));
    }
}
