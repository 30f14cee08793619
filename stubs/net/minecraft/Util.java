// Stand-in for Minecraft's Util: description-id building and memoize.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public final class Util {
    private Util() {
    }

    /** "type.namespace.path" with slashes in the path turned into dots. */
    public static String makeDescriptionId(String type, @Nullable ResourceLocation id) {
        if (id == null) {
            return type + ".unregistered_sadface";
        }
        return type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    /** A function that computes each distinct argument once and then answers from a cache. */
    public static <T, R> Function<T, R> memoize(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return t -> cache.computeIfAbsent(t, function);
    }
}
