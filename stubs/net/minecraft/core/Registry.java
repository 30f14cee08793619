// Stand-in for Minecraft's Registry: ids to values and holders, plus bound tags.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import org.jetbrains.annotations.Nullable;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    @Nullable T get(@Nullable ResourceLocation location);

    @Nullable T get(@Nullable ResourceKey<T> key);

    @Nullable ResourceLocation getKey(T value);

    Optional<Holder.Reference<T>> getHolder(ResourceLocation location);

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key);

    Holder<T> wrapAsHolder(T value);

    Stream<Holder.Reference<T>> holders();

    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);

    Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag);

    Set<ResourceLocation> keySet();

    boolean containsKey(ResourceLocation location);

    Stream<T> stream();

    int size();

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation location, T value) {
        return register(registry, ResourceKey.create(registry.key(), location), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        writable(registry).register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation location, T value) {
        return writable(registry).register(ResourceKey.create(registry.key(), location), value);
    }

    private static <T> MappedRegistry<T> writable(Registry<T> registry) {
        if (registry instanceof MappedRegistry<T> mapped) {
            return mapped;
        }
        // A registry that is not a MappedRegistry fails here with an IllegalStateException,
        // whereas Minecraft casts to WritableRegistry, so the same call there fails with a
        // ClassCastException.
        throw new IllegalStateException("Registry " + registry.key() + " does not accept new entries");
    }
}
