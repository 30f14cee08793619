// Stand-in for Minecraft's ByteBufCodecs: the stream codecs for numbers, optionals, lists and registry holders.
package net.minecraft.network.codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class ByteBufCodecs {
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL =
            StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT =
            StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    public static final StreamCodec<FriendlyByteBuf, Long> VAR_LONG =
            StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);

    private ByteBufCodecs() {
    }

    /** A presence flag, then the value when present. */
    public static <B extends FriendlyByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of(
                (buf, value) -> {
                    buf.writeBoolean(value.isPresent());
                    value.ifPresent(v -> codec.encode(buf, v));
                },
                buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    /** A VarInt count, then each element. */
    public static <B extends FriendlyByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> StreamCodec.of(
                (buf, list) -> {
                    buf.writeVarInt(list.size());
                    for (V v : list) {
                        codec.encode(buf, v);
                    }
                },
                buf -> {
                    int size = buf.readVarInt();
                    if (size < 0) {
                        throw new IllegalArgumentException("Bad list size " + size);
                    }
                    List<V> out = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        out.add(codec.decode(buf));
                    }
                    return out;
                });
    }

    /** A registry entry, sent by its id and looked up in the buffer's registry access on reading. */
    public static <T> StreamCodec<RegistryFriendlyByteBuf, Holder<T>> holderRegistry(ResourceKey<? extends Registry<T>> registryKey) {
        return StreamCodec.of(
                (buf, holder) -> {
                    ResourceKey<T> key = holder.unwrapKey().orElseThrow(
                            () -> new IllegalArgumentException("Can't send an unregistered value of " + registryKey.location()));
                    // Writes the entry's resource location, whereas Minecraft's holderRegistry
                    // writes the entry's numeric id in the registry as a VarInt.
                    buf.writeResourceLocation(key.location());
                },
                buf -> {
                    ResourceLocation id = buf.readResourceLocation();
                    Registry<T> registry = buf.registryAccess().registryOrThrow(registryKey);
                    return registry.getHolder(id).<Holder<T>>map(h -> h).orElseThrow(
                            () -> new IllegalArgumentException("Unknown " + registryKey.location() + " entry " + id));
                });
    }
}
