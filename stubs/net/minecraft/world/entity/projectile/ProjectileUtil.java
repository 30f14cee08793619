// Stand-in for Minecraft's ProjectileUtil: the first entity a segment passes through.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /**
     * The entity in {@code searchBox} (other than the shooter, passing {@code filter}) whose box the
     * segment from {@code start} to {@code end} meets nearest to {@code start}, within
     * {@code maxDistanceSqr}; null if none.
     */
    @Nullable
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB searchBox,
                                                     Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hit = null;
        Vec3 hitPos = null;
        for (Entity entity : shooter.level().getEntitiesOfClass(Entity.class, searchBox, filter)) {
            if (entity == shooter) {
                continue;
            }
            // The box is used as it is, while Minecraft first grows it by the entity's pick radius
            // and takes the shooter's vehicle only when nothing else is hit.
            AABB box = entity.getBoundingBox();
            Vec3 point = clip(box, start, end);
            if (point == null) {
                continue;
            }
            double distance = start.distanceToSqr(point);
            if (distance <= best && (hit == null || distance < best)) {
                best = distance;
                hit = entity;
                hitPos = point;
            }
        }
        return hit == null ? null : new EntityHitResult(hit, hitPos);
    }

    /** Where the segment first enters the box (the start itself when it begins inside); null if it misses. */
    @Nullable
    private static Vec3 clip(AABB box, Vec3 start, Vec3 end) {
        double[] from = {start.x, start.y, start.z};
        double[] delta = {end.x - start.x, end.y - start.y, end.z - start.z};
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        double enter = 0.0;
        double exit = 1.0;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-12) {
                if (from[axis] < min[axis] || from[axis] > max[axis]) {
                    return null;
                }
                continue;
            }
            double t1 = (min[axis] - from[axis]) / delta[axis];
            double t2 = (max[axis] - from[axis]) / delta[axis];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
            if (enter > exit) {
                return null;
            }
        }
        return new Vec3(start.x + delta[0] * enter, start.y + delta[1] * enter, start.z + delta[2] * enter);
    }
}
