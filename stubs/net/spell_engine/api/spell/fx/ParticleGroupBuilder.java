// Stand-in for Spell Engine's ParticleGroupBuilder: fluent construction of a ParticleGroup.
package net.spell_engine.api.spell.fx;

import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.spell_engine.fx.SpellEngineParticles;

public class ParticleGroupBuilder {
    private final String id;
    private final ParticleGroup.Appearance appearance = new ParticleGroup.Appearance();

    private ParticleGroupBuilder(String id) {
        this.id = id;
    }

    public static ParticleGroupBuilder of(SpellEngineParticles.Entry particle) {
        return new ParticleGroupBuilder(particle.id.toString());
    }

    public static ParticleGroupBuilder of(ResourceLocation particle) {
        return new ParticleGroupBuilder(particle.toString());
    }

    public ParticleGroupBuilder color(long rgba) {
        appearance.color = rgba;
        return this;
    }

    public ParticleGroupBuilder scale(float scale) {
        appearance.scale = scale;
        return this;
    }

    public ParticleGroupBuilder motion(ParticleGroup.Motion motion) {
        appearance.motion = motion;
        return this;
    }

    /** Sets the emission parameters and returns the finished group. */
    public ParticleGroup batch(Consumer<Batch> setup) {
        Batch batch = new Batch();
        setup.accept(batch);
        ParticleGroup group = new ParticleGroup();
        group.id = id;
        group.appearance = appearance.copy();
        group.shape = batch.shape;
        group.count = batch.count;
        group.min_speed = batch.minSpeed;
        group.max_speed = batch.maxSpeed;
        group.extent = batch.extent;
        group.anchor = batch.anchor;
        return group;
    }

    public static class Batch {
        private ParticleGroup.Shape shape = ParticleGroup.Shape.SPHERE;
        private float count = 1;
        private float minSpeed = 0;
        private float maxSpeed = 0;
        private float extent = 0;
        private ParticleGroup.Anchor anchor = ParticleGroup.Anchor.CENTER;

        public Batch shape(ParticleGroup.Shape shape) {
            this.shape = shape;
            return this;
        }

        public Batch count(float count) {
            this.count = count;
            return this;
        }

        public Batch speed(float min, float max) {
            this.minSpeed = min;
            this.maxSpeed = max;
            return this;
        }

        public Batch extent(float extent) {
            this.extent = extent;
            return this;
        }

        public Batch anchor(ParticleGroup.Anchor anchor) {
            this.anchor = anchor;
            return this;
        }
    }
}
