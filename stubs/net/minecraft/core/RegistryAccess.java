// Stand-in for Minecraft's RegistryAccess: finds registries by key (data registries first, then built-in ones).
package net.minecraft.core;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(registry -> new HolderLookup.RegistryLookup<T>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() {
                return registry.key();
            }

            @Override
            public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
                return registry.getTag(tag);
            }
        });
    }

    /** Data registries (given) in front of the built-in ones. */
    class Simple implements RegistryAccess {
        private final List<Registry<?>> dataRegistries;

        public Simple(java.util.Collection<? extends Registry<?>> dataRegistries) {
            this.dataRegistries = List.copyOf(dataRegistries);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            for (Registry<?> registry : dataRegistries) {
                if (registry.key().equals(key)) {
                    return Optional.of((Registry<E>) registry);
                }
            }
            return Optional.ofNullable((Registry<E>) BuiltInRegistries.REGISTRY.get(key.location()));
        }
    }
}
