// Stand-in for Spell Engine's ParticleHelper: plays a particle group; a server level sends the particles, a client level
// adds them in the group's shape.
package net.spell_engine.fx;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.spell_engine.api.spell.fx.ParticleGroup;

import org.jetbrains.annotations.Nullable;

public final class ParticleHelper {
    private ParticleHelper() {}

    /**
     * Emits the group at {@code position}, when the particle type is itself an option (as simple particle types are).
     * A server level sends it with the group's count, extent and speed; a client level adds the count particles on a
     * circle (CIRCLE, level with the position) or a sphere of radius extent, each moving outward at a speed between
     * the group's least and greatest.
     */
    public static void play(Level level, long time, Vec3 position, float yaw, float pitch, float roll,
                            ParticleGroup group, @Nullable Entity follow) {
        if (group == null || group.id == null) {
            return;
        }
        ResourceLocation id = ResourceLocation.tryParse(group.id);
        if (id == null) {
            return;
        }
        var type = BuiltInRegistries.PARTICLE_TYPE.get(id);
        if (!(type instanceof ParticleOptions options)) {
            return;
        }
        int count = Math.max(1, Math.round(group.count));
        if (level instanceof ServerLevel server) {
            double spread = group.extent;
            double speed = (group.min_speed + group.max_speed) / 2.0;
            server.sendParticles(options, position.x, position.y, position.z, count, spread, 0, spread, speed);
            return;
        }
        // Only CIRCLE gets its own layout in this stub; LINE, PILLAR and SPHERE all scatter on a
        // sphere. The anchor, the appearance, the yaw, pitch, roll and the followed entity are
        // ignored, whereas Spell Engine shapes, orients and places particles by them.
        for (int i = 0; i < count; i++) {
            double yawAngle = level.random.nextDouble() * Math.PI * 2;
            double pitchAngle = group.shape == ParticleGroup.Shape.CIRCLE ? 0 : Math.asin(level.random.nextDouble() * 2 - 1);
            Vec3 direction = new Vec3(Math.cos(yawAngle) * Math.cos(pitchAngle), Math.sin(pitchAngle),
                    Math.sin(yawAngle) * Math.cos(pitchAngle));
            Vec3 at = position.add(direction.scale(group.extent));
            Vec3 velocity = direction.scale(group.min_speed + level.random.nextDouble() * (group.max_speed - group.min_speed));
            level.addParticle(options, at.x, at.y, at.z, velocity.x, velocity.y, velocity.z);
        }
    }
}
