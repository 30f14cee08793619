// Stand-in for Spell Engine's SpellEngineParticles: its particle kinds, registered as simple particle types, and the
// magic skull, a particle group type.
package net.spell_engine.fx;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SpellEngineParticles {
    public static final Entry smoke_medium = new Entry("smoke_medium");
    /** The floating magic skull; its options carry an appearance. */
    public static final ParticleGroupType magic_skull = Registry.register(BuiltInRegistries.PARTICLE_TYPE,
            ResourceLocation.fromNamespaceAndPath("spell_engine", "magic_skull"), new ParticleGroupType());

    private SpellEngineParticles() {}

    public static final class Entry {
        public final ResourceLocation id;
        public final SimpleParticleType particleType;

        Entry(String name) {
            this.id = ResourceLocation.fromNamespaceAndPath("spell_engine", name);
            var existing = BuiltInRegistries.PARTICLE_TYPE.get(id);
            this.particleType = existing instanceof SimpleParticleType simple ? simple
                    : Registry.register(BuiltInRegistries.PARTICLE_TYPE, id, new SimpleParticleType(false));
        }
    }
}
