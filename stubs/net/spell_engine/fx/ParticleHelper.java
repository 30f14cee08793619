// Stand-in for Spell Engine's ParticleHelper: plays a particle group; on a server level it sends the particles.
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
     * Emits the group at {@code position}. On a server level the particle (when its type is itself an
     * option, as simple particle types are) is sent with the group's count, extent and speed; client
     * levels do nothing here.
     */
    public static void play(Level level, long time, Vec3 position, float yaw, float pitch, float roll,
                            ParticleGroup group, @Nullable Entity follow) {
        if (!(level instanceof ServerLevel server) || group == null || group.id == null) {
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
        double spread = group.extent;
        double speed = (group.min_speed + group.max_speed) / 2.0;
        server.sendParticles(options, position.x, position.y, position.z, count, spread, 0, spread, speed);
    }
}
