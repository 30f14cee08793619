// Stand-in for NeoForge's AttachmentType: describes data attached to entities (default value, save codec, sync codec).
package net.neoforged.neoforge.attachment;

import java.util.function.Predicate;
import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValueSupplier;
    private final @Nullable Codec<T> codec;
    private final @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;

    private AttachmentType(Builder<T> builder) {
        this.defaultValueSupplier = builder.defaultValueSupplier;
        this.codec = builder.codec;
        this.syncCodec = builder.syncCodec;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValueSupplier) {
        return new Builder<>(defaultValueSupplier);
    }

    /** A fresh default value, used when a holder reads data it does not have yet. */
    public T createDefault() {
        return defaultValueSupplier.get();
    }

    /** The save codec, or null when the data is not saved. */
    public @Nullable Codec<T> codec() {
        return codec;
    }

    /** The codec that sends the data to clients, or null when it is not synced. */
    public @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec() {
        return syncCodec;
    }

    public static final class Builder<T> {
        private final Supplier<T> defaultValueSupplier;
        private @Nullable Codec<T> codec;
        private @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;

        private Builder(Supplier<T> defaultValueSupplier) {
            this.defaultValueSupplier = defaultValueSupplier;
        }

        /** Saves the data with {@code codec}. */
        public Builder<T> serialize(Codec<T> codec) {
            return serialize(codec, value -> true);
        }

        /** Saves the data with {@code codec}, but only values that pass {@code shouldSerialize} (not kept: nothing here saves). */
        public Builder<T> serialize(Codec<T> codec, Predicate<? super T> shouldSerialize) {
            // NeoForge keeps this predicate and leaves values that fail it out of the saved data;
            // this stub discards it.
            this.codec = codec;
            return this;
        }

        /** Sends the data to clients with {@code streamCodec}. */
        public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.syncCodec = streamCodec;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
