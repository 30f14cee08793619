// Stand-in for Minecraft's DataComponentType: the key of one typed item component, with optional codecs.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

public interface DataComponentType<T> {
    /** Codec for saving; null when the component is not saved. */
    @Nullable Codec<T> codec();

    /** Codec for the network; null when the component is not synced. */
    @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();

    default boolean isTransient() {
        return codec() == null;
    }

    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    class Builder<T> {
        private @Nullable Codec<T> codec;
        private @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        /**
         * This Builder has no networkSynchronized method, so streamCodec is always null and built
         * types return null from streamCodec(), whereas in Minecraft networkSynchronized sets the
         * stream codec.
         */
        public DataComponentType<T> build() {
            return new SimpleType<>(codec, streamCodec);
        }

        static final class SimpleType<T> implements DataComponentType<T> {
            private final @Nullable Codec<T> codec;
            private final @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

            SimpleType(@Nullable Codec<T> codec, @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
                this.codec = codec;
                this.streamCodec = streamCodec;
            }

            @Override
            public @Nullable Codec<T> codec() {
                return codec;
            }

            @Override
            public @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
                return streamCodec;
            }

            @Override
            public String toString() {
                Object key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
                return key != null ? key.toString() : "DataComponentType[unregistered]";
            }
        }
    }
}
