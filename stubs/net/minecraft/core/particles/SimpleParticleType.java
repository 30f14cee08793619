// Stand-in for Minecraft's SimpleParticleType: a particle type without parameters (it is its own options).
package net.minecraft.core.particles;

import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    private final MapCodec<SimpleParticleType> codec = new MapCodec<>() {
        @Override
        public DataResult<SimpleParticleType> decode(JsonOps ops, JsonObject input) {
            return DataResult.success(SimpleParticleType.this);
        }

        @Override
        public DataResult<JsonObject> encode(SimpleParticleType value, JsonOps ops, JsonObject prefix) {
            return DataResult.success(prefix);
        }
    };
    private final StreamCodec<RegistryFriendlyByteBuf, SimpleParticleType> streamCodec =
            StreamCodec.of((buf, value) -> { }, buf -> this);

    public SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter);
    }

    @Override
    public SimpleParticleType getType() {
        return this;
    }

    @Override
    public MapCodec<SimpleParticleType> codec() {
        return codec;
    }

    @Override
    public StreamCodec<? super RegistryFriendlyByteBuf, SimpleParticleType> streamCodec() {
        return streamCodec;
    }
}
