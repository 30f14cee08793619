/*
 * Holds the deferred register for the mod's particle types in the blightcaller namespace. One
 * entry is a plain type; all the others are BlightParticleType, so each emission can carry its own
 * colour, scale and glow. register must be called with the mod event bus, because that
 * registration is what fills these holders.
 */
package com.selberio.blightcaller.fx;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The particle registry.
 */
public final class BlightcallerParticles {

    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "blightcaller");

    /**
     * The true argument is SimpleParticleType's override-limiter flag. The registry path is the
     * same as the one in GraveWave.PARTICLE, which GraveWave matches against spell particle ids.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GRAVE_WAVE =
            PARTICLES.register("grave_wave", () -> new SimpleParticleType(true));

    /**
     * Each BlightParticleType entry is its own instance with its own codecs; its appearance is
     * supplied through with each time it is emitted.
     */
    public static final DeferredHolder<ParticleType<?>, BlightParticleType> ROT_SMOKE =
            PARTICLES.register("rot_smoke", BlightParticleType::new);

    public static final DeferredHolder<ParticleType<?>, BlightParticleType> ROT_DRIP =
            PARTICLES.register("rot_drip", BlightParticleType::new);

    public static final DeferredHolder<ParticleType<?>, BlightParticleType> SPORE =
            PARTICLES.register("spore", BlightParticleType::new);

    public static final DeferredHolder<ParticleType<?>, BlightParticleType> HEX_EMBER =
            PARTICLES.register("hex_ember", BlightParticleType::new);

    public static final DeferredHolder<ParticleType<?>, BlightParticleType> HEX_SKULL =
            PARTICLES.register("hex_skull", BlightParticleType::new);

    public static final DeferredHolder<ParticleType<?>, BlightParticleType> BURNING_SKULL =
            PARTICLES.register("burning_skull", BlightParticleType::new);

    public static final DeferredHolder<ParticleType<?>, BlightParticleType> RUNE =
            PARTICLES.register("rune", BlightParticleType::new);

    public static final DeferredHolder<ParticleType<?>, BlightParticleType> SOUL_SHRED =
            PARTICLES.register("soul_shred", BlightParticleType::new);

    public static final DeferredHolder<ParticleType<?>, BlightParticleType> ROT_STAIN =
            PARTICLES.register("rot_stain", BlightParticleType::new);

    public static final DeferredHolder<ParticleType<?>, BlightParticleType> ROT_RING =
            PARTICLES.register("rot_ring", BlightParticleType::new);

    private BlightcallerParticles() {
    }

    public static void register(IEventBus modBus) {
        // Attaches the register to the mod bus; without this call none of the holders above is
        // ever filled.
        PARTICLES.register(modBus);
    }
}
