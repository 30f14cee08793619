// Stand-in for Minecraft's MappedRegistry: the one working registry implementation (ids, values, holders, tags).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import org.jetbrains.annotations.Nullable;

/**
 * This stub keeps no numeric ids for entries, whereas Minecraft's MappedRegistry also maps every
 * entry to an int id.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Registration is never closed here, so entries can be added at any time, whereas Minecraft's
     * MappedRegistry throws once the registry has been frozen.
     */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (!entryKey.registry().equals(key.location())) {
            throw new IllegalArgumentException("Key " + entryKey + " does not belong to registry " + key.location());
        }
        if (value == null) {
            throw new IllegalArgumentException("Null value for " + entryKey);
        }
        if (byLocation.containsKey(entryKey.location())) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.location());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.location());
        }
        Holder.Reference<T> reference = new Holder.Reference<>(entryKey, value);
        byLocation.put(entryKey.location(), reference);
        byValue.put(value, reference);
        return reference;
    }

    /** Replaces all tags of this registry with the given contents. */
    public synchronized void bindTags(Map<TagKey<T>, List<Holder<T>>> newTags) {
        Map<Holder.Reference<T>, Set<TagKey<T>>> perEntry = new HashMap<>();
        tags.clear();
        for (Map.Entry<TagKey<T>, List<Holder<T>>> entry : newTags.entrySet()) {
            List<Holder<T>> contents = new ArrayList<>();
            for (Holder<T> holder : entry.getValue()) {
                Holder<T> resolved = holder;
                Optional<ResourceKey<T>> holderKey = holder.unwrapKey();
                if (holderKey.isPresent()) {
                    Holder.Reference<T> reference = byLocation.get(holderKey.get().location());
                    if (reference == null) {
                        throw new IllegalStateException("Tag " + entry.getKey().location() + " names unknown entry " + holderKey.get());
                    }
                    perEntry.computeIfAbsent(reference, r -> new HashSet<>()).add(entry.getKey());
                    resolved = reference;
                }
                contents.add(resolved);
            }
            tags.put(entry.getKey(), new HolderSet.Named<>(entry.getKey(), contents));
        }
        for (Holder.Reference<T> reference : byLocation.values()) {
            reference.bindTags(perEntry.getOrDefault(reference, Set.of()));
        }
    }

    /** Drops every entry and tag (used when data registries are reloaded). */
    public synchronized void clear() {
        byLocation.clear();
        byValue.clear();
        tags.clear();
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public @Nullable T get(@Nullable ResourceLocation location) {
        Holder.Reference<T> reference = location == null ? null : byLocation.get(location);
        return reference == null ? null : reference.value();
    }

    @Override
    public @Nullable T get(@Nullable ResourceKey<T> entryKey) {
        return entryKey == null || !entryKey.registry().equals(key.location()) ? null : get(entryKey.location());
    }

    @Override
    public @Nullable ResourceLocation getKey(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference == null ? null : reference.key().location();
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation location) {
        return Optional.ofNullable(location == null ? null : byLocation.get(location));
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        if (!entryKey.registry().equals(key.location())) {
            return Optional.empty();
        }
        return getHolder(entryKey.location());
    }

    @Override
    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> entryKey) {
        return getHolder(entryKey).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + entryKey));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference != null ? reference : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> holders() {
        return List.copyOf(byLocation.values()).stream();
    }

    @Override
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    @Override
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        HolderSet.Named<T> named = tags.get(tag);
        return named == null ? List.of() : named;
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    @Override
    public boolean containsKey(ResourceLocation location) {
        return byLocation.containsKey(location);
    }

    @Override
    public Stream<T> stream() {
        return holders().map(Holder.Reference::value);
    }

    @Override
    public int size() {
        return byLocation.size();
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
