/*
 * Defines a Spell Engine particle group type whose emissions carry an appearance payload of
 * colour, scale, optional glow and optional motion. The with methods build that payload and return
 * a spawnable type; the map codec turns it into colour, scale and glow fields for data, and the
 * stream codec sends it over the network as a long colour, a float scale and a glow byte. Inside
 * the payload the colour is kept as 0xRRGGBBAA, and a negative value (-1 by default) means no
 * colour. Neither codec carries motion, so a decoded type always has none.
 */
package com.selberio.blightcaller.fx;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;
import net.spell_engine.api.spell.fx.ParticleGroup;
import net.spell_engine.fx.ParticleGroupType;

import org.jetbrains.annotations.Nullable;

/**
 * A Blightcaller particle type whose colour, scale and glow are carried with each emission.
 */
public final class BlightParticleType extends ParticleGroupType {

    /**
     * On decode, a missing colour becomes -1 (none) and a missing glow becomes null; scale
     * defaults to 1 when it is absent or when the type has no payload.
     */
    private final MapCodec<ParticleGroupType> codec = RecordCodecBuilder.mapCodec(i -> i.group(
            ExtraCodecs.ARGB_COLOR_CODEC.optionalFieldOf("color").forGetter(t -> argb(t.payload())),
            Codec.FLOAT.optionalFieldOf("scale", 1f).forGetter(t -> t.payload() == null ? 1f : t.payload().scale),
            Codec.BOOL.optionalFieldOf("glow")
                    .forGetter(t -> t.payload() == null ? Optional.<Boolean>empty() : Optional.ofNullable(t.payload().glow))
    ).apply(i, (color, scale, glow) -> with(
            color.map(BlightParticleType::rgba).orElse(-1L), scale, glow.orElse(null))));

    /**
     * Hands off to write and read; read is an instance method because it rebuilds the type through
     * this type's own with.
     */
    private final StreamCodec<RegistryFriendlyByteBuf, ParticleGroupType> streamCodec = StreamCodec.of(
            (net, type) -> write(net, type),
            net -> read(net));

    /** {@code rgba} is the colour as {@code 0xRRGGBBAA}. */
    public ParticleGroupType with(long rgba, float scale, @Nullable Boolean glow) {
        return with(rgba, scale, glow, null);
    }

    public ParticleGroupType with(long rgba, float scale, @Nullable Boolean glow,
                                  @Nullable ParticleGroup.Motion motion) {
        // Every call builds a fresh Appearance and passes it to spawnable with a null second
        // argument, so separate emissions never share a payload.
        ParticleGroup.Appearance look = new ParticleGroup.Appearance();
        look.color = rgba;
        look.scale = scale;
        look.glow = glow;
        look.motion = motion;
        return spawnable(look, null);
    }

    @Override
    public MapCodec<ParticleGroupType> codec() {
        return codec;
    }

    @Override
    public StreamCodec<? super RegistryFriendlyByteBuf, ParticleGroupType> streamCodec() {
        return streamCodec;
    }

    // --- Wire ---------------------------------------------------------------

    // Glow is a tri-state in one byte: 0 unset, 1 false, 2 true.
    private static void write(RegistryFriendlyByteBuf buf, ParticleGroupType type) {
        ParticleGroup.Appearance look = type.payload();
        // Without a payload the defaults are written: colour -1, scale 1 and glow byte 0, which
        // read turns back into the same values.
        buf.writeLong(look == null ? -1L : look.color);
        buf.writeFloat(look == null ? 1f : look.scale);
        buf.writeByte(look == null || look.glow == null ? 0 : look.glow ? 2 : 1);
    }

    private ParticleGroupType read(RegistryFriendlyByteBuf buf) {
        long color = buf.readLong();
        float scale = buf.readFloat();
        byte glow = buf.readByte();
        // Byte 0 gives null glow and 2 gives true; any other byte, including 1, gives false.
        return with(color, scale, glow == 0 ? null : glow == 2);
    }

    // --- Colour format ------------------------------------------------------

    /**
     * Converts the stored {@code 0xRRGGBBAA} colour to the ARGB form of the codec; a negative
     * colour means none.
     */
    private static Optional<Integer> argb(@Nullable ParticleGroup.Appearance look) {
        if (look == null || look.color < 0) {
            return Optional.empty();
        }
        long c = look.color;
        // Example: 0x11223344 (RRGGBBAA) moves alpha 0x44 to the top and shifts RGB down, which
        // gives 0x44112233 in ARGB.
        return Optional.of((int) (((c & 0xFF) << 24) | ((c >>> 8) & 0xFFFFFF)));
    }

    /** Converts an ARGB colour to {@code 0xRRGGBBAA}. */
    private static long rgba(int argb) {
        // This is the inverse of argb: 0x44112233 becomes 0x11223300 plus alpha 0x44, which is
        // 0x11223344. The 0xFFFFFFL mask widens the value to long first, so the result is never
        // negative and a decoded colour always counts as set.
        return ((argb & 0xFFFFFFL) << 8) | ((argb >>> 24) & 0xFF);
    }
}
