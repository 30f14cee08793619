// Stand-in for NeoForge's DeferredHolder: a holder for a registry entry that is looked up once it has been registered.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import org.jetbrains.annotations.Nullable;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private @Nullable Holder<R> holder;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey,
            ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    /** The registered value; throws while the entry is not registered yet. */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        Holder<R> bound = bind();
        // Real NeoForge throws a NullPointerException for an unbound entry. This stub throws
        // IllegalStateException, and it also ends up here when the registry itself cannot be
        // found.
        if (bound == null) {
            throw new IllegalStateException("Registry entry not present yet: " + key);
        }
        return (T) bound.value();
    }

    @Override
    public R value() {
        return get();
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public boolean is(ResourceLocation location) {
        return key.location().equals(location);
    }

    @Override
    public boolean is(ResourceKey<R> other) {
        return key.equals(other);
    }

    @Override
    public boolean is(TagKey<R> tag) {
        Holder<R> bound = bind();
        return bound != null && bound.is(tag);
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public String getRegisteredName() {
        return key.location().toString();
    }

    @Override
    public Stream<TagKey<R>> tags() {
        Holder<R> bound = bind();
        return bound == null ? Stream.empty() : bound.tags();
    }

    /** Looks the entry up in its built-in registry; null while it is not there. */
    @SuppressWarnings("unchecked")
    private @Nullable Holder<R> bind() {
        if (holder == null) {
            Registry<R> registry = (Registry<R>) BuiltInRegistries.registry(key.registry());
            if (registry != null) {
                holder = registry.getHolder(key).orElse(null);
            }
        }
        return holder;
    }

    /** Equal to any holder with the same registry key. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof Holder<?> other && other.unwrapKey().map(key::equals).orElse(false);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
