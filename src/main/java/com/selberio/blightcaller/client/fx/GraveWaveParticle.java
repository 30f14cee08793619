/*
 * Gives the grave wave particle type a client provider that answers every spawn with null, so the
 * type works purely as a marker and its ring is drawn from the payload elsewhere.
 */
package com.selberio.blightcaller.client.fx;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.SimpleParticleType;

import org.jetbrains.annotations.Nullable;

/**
 * The grave wave particle only marks a spell's release, so that the server knows to send the
 * wave (see {@code GraveWave.hasWave}). The visible ring comes from the grave_wave payload and is
 * drawn by {@link GravebindChains}; the particle itself shows nothing.
 */
public final class GraveWaveParticle {
    private GraveWaveParticle() {}

    /** Spawns no particle for the marker. */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd) {
            // Position and speed are ignored; every spawn of the marker yields no particle object
            // for the client to tick or draw.
            return null;
        }
    }
}
