package com.selberio.blightcaller.curse;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Gravebind also slows airborne targets by scaling back the movement of each tick.
 *
 * <p>The movement is scaled uniformly on all axes. If the scaled position would collide,
 * the movement is left unchanged (the Ender Dragon is always moved).
 */
public final class GravebindFlight {

    private GravebindFlight() {}

    static void tick(LivingEntity entity, CurseData data) {
        // Players, riders and vehicles are skipped.
        if (!entity.isAlive() || entity instanceof Player || entity.isPassenger() || entity.isVehicle()) {
            return;
        }
        ResourceLocation curseId = Curses.id(CurseEffects.GRAVEBIND);
        if (data.entries(curseId).isEmpty() || !flying(entity)) {
            return;
        }

        double factor = factor(data.amplifier(curseId));
        // The position at the start of this tick, so the difference is this tick's movement.
        Vec3 previous = new Vec3(entity.xo, entity.yo, entity.zo);
        Vec3 current = entity.position();
        Vec3 moved = current.subtract(previous);
        double lengthSqr = moved.lengthSqr();

        // Skips near-stationary moves under 0.0001 blocks and jumps over 8 blocks, such as
        // teleports.
        if (lengthSqr < 1.0E-8 || lengthSqr > 64.0) return;

        Vec3 limited = previous.add(moved.scale(factor));
        // The bounding box moved by the same offset is what gets tested for collisions.
        AABB target = entity.getBoundingBox().move(limited.subtract(current));

        // Movement is only pulled back when the shortened position is free; otherwise the full
        // move stands.
        if (entity instanceof EnderDragon || entity.level().noCollision(entity, target)) {
            entity.setPos(limited.x, limited.y, limited.z);
        }
    }

    /** Fraction of each tick's movement a flying target keeps at the given amplifier. */
    public static double factor(int amplifier) {
        // The scale is squared, so a slow of 0.30 keeps 0.7 × 0.7 = 0.49 of each tick's movement,
        // a harder slowdown than on the ground.
        double keep = 1.0 - GravebindEffect.slow(amplifier);
        return keep * keep;
    }

    public static boolean flying(LivingEntity entity) {
        // Grounded or swimming targets rely on the speed modifier alone.
        if (entity.onGround() || entity.isInWater() || entity.isInLava()) return false;
        if (entity instanceof EnderDragon || entity instanceof FlyingMob || entity instanceof FlyingAnimal
                || entity.isNoGravity()) {
            return true;
        }
        // Any mob steered by a flying move control also counts as flying.
        return entity instanceof Mob mob && mob.getMoveControl() instanceof FlyingMoveControl;
    }
}
