// Stand-in for Spell Engine's ParticleGroupType: a particle type whose options carry a ParticleGroup.Appearance.
package net.spell_engine.fx;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.spell_engine.api.spell.fx.ParticleGroup;

import org.jetbrains.annotations.Nullable;

/**
 * The registered instance is the type; {@link #spawnable} makes options that point back to it and carry
 * an appearance.
 */
public class ParticleGroupType extends ParticleType<ParticleGroupType> implements ParticleOptions {
    @Nullable private final ParticleGroupType type;
    @Nullable private final ParticleGroup.Appearance payload;

    private final MapCodec<ParticleGroupType> defaultCodec = Codec.FLOAT.optionalFieldOf("scale", 1F)
            .xmap(scale -> {
                ParticleGroup.Appearance look = new ParticleGroup.Appearance();
                look.scale = scale;
                return spawnable(look, null);
            }, t -> t.payload() == null ? 1F : t.payload().scale);

    private final StreamCodec<RegistryFriendlyByteBuf, ParticleGroupType> defaultStreamCodec = StreamCodec.of(
            (buf, t) -> {
                ParticleGroup.Appearance look = t.payload();
                buf.writeLong(look == null ? -1L : look.color);
                buf.writeFloat(look == null ? 1F : look.scale);
                buf.writeFloat(look == null ? 1F : look.opacity);
            },
            buf -> {
                ParticleGroup.Appearance look = new ParticleGroup.Appearance();
                look.color = buf.readLong();
                look.scale = buf.readFloat();
                look.opacity = buf.readFloat();
                return spawnable(look, null);
            });

    public ParticleGroupType() {
        super(false);
        this.type = null;
        this.payload = null;
    }

    protected ParticleGroupType(ParticleGroupType type, @Nullable ParticleGroup.Appearance payload) {
        super(false);
        this.type = type;
        this.payload = payload;
    }

    /** Options of this type that carry {@code appearance}; {@code extra} is not used. */
    public ParticleGroupType spawnable(@Nullable ParticleGroup.Appearance appearance, @Nullable Object extra) {
        return new ParticleGroupType(registeredType(), appearance);
    }

    @Nullable
    public ParticleGroup.Appearance payload() {
        return payload;
    }

    private ParticleGroupType registeredType() {
        return type == null ? this : type;
    }

    @Override
    public ParticleType<?> getType() {
        return registeredType();
    }

    @Override
    public MapCodec<ParticleGroupType> codec() {
        return type == null ? defaultCodec : type.codec();
    }

    @Override
    public StreamCodec<? super RegistryFriendlyByteBuf, ParticleGroupType> streamCodec() {
        return type == null ? defaultStreamCodec : type.streamCodec();
    }
}
