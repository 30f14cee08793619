// Stand-in for Spell Engine's TargetHelper: line of sight, beams and ray targeting, on entity geometry and blocks.
package net.spell_engine.utils;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class TargetHelper {
    /** Step of the line-of-sight walk, in blocks. */
    private static final double STEP = 0.25;

    private TargetHelper() {}

    /** Whether no motion-blocking block lies between the eyes of {@code from} and the centre of {@code to}. */
    public static boolean isInLineOfSight(Entity from, Entity to) {
        if (from.level() != to.level()) {
            return false;
        }
        Vec3 start = from.getEyePosition(1F);
        Vec3 end = to.position().add(0, to.getBbHeight() / 2.0, 0);
        return firstBlocked(from.level(), start, end) == null;
    }

    /** The first point on the segment inside a motion-blocking block, null if the segment is clear. */
    @Nullable
    private static Vec3 firstBlocked(Level level, Vec3 start, Vec3 end) {
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        int steps = (int) Math.ceil(length / STEP);
        BlockPos last = null;
        for (int i = 1; i < steps; i++) {
            Vec3 point = start.add(delta.scale(i / (double) steps));
            BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
            if (pos.equals(last)) {
                continue;
            }
            last = pos;
            if (level.getBlockState(pos).blocksMotion()) {
                return point;
            }
        }
        return null;
    }

    public record Beam(Vec3 start, Vec3 end, boolean hitBlock) {}

    /** A beam from the caster's eyes along {@code direction}, up to {@code range} or the first blocking block. */
    public static Beam castBeam(LivingEntity caster, Vec3 direction, float range) {
        Vec3 start = caster.getEyePosition(1F);
        Vec3 end = start.add(direction.normalize().scale(range));
        Vec3 blocked = firstBlocked(caster.level(), start, end);
        return blocked == null ? new Beam(start, end, false) : new Beam(start, blocked, true);
    }

    /** The nearest entity along the caster's view within {@code range} that passes the predicate and is in sight. */
    @Nullable
    public static Entity targetFromRaycast(Entity caster, float range, Predicate<Entity> predicate) {
        Vec3 start = caster.getEyePosition(1F);
        Vec3 direction = caster.getViewVector(1F).normalize();
        Vec3 end = start.add(direction.scale(range));
        AABB area = new AABB(start, end).inflate(1.0);
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity candidate : caster.level().getEntitiesOfClass(Entity.class, area, e -> e != caster && predicate.test(e))) {
            Vec3 centre = candidate.position().add(0, candidate.getBbHeight() / 2.0, 0);
            double along = centre.subtract(start).dot(direction);
            if (along < 0 || along > range) {
                continue;
            }
            Vec3 closest = start.add(direction.scale(along));
            double reach = Math.max(candidate.getBbWidth(), candidate.getBbHeight()) / 2.0;
            if (closest.distanceToSqr(centre) > reach * reach) {
                continue;
            }
            if (along < bestDistance && isInLineOfSight(caster, candidate)) {
                best = candidate;
                bestDistance = along;
            }
        }
        return best;
    }
}
