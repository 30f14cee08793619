// Stand-in for FML's LoadingModList: the mod files found before mods load; null until the loader sets it.
package net.neoforged.fml.loading;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.jetbrains.annotations.Nullable;

public final class LoadingModList {
    private static volatile @Nullable LoadingModList instance;

    private final Map<String, ModFileInfo> files = new LinkedHashMap<>();

    private LoadingModList(Collection<String> modIds) {
        for (String id : modIds) {
            files.put(id, new ModFileInfo(id));
        }
    }

    /** The list, or null while discovery has not run yet. */
    public static @Nullable LoadingModList get() {
        return instance;
    }

    /** Loader plumbing: publishes the discovered mod ids (null clears the list). */
    public static void set(@Nullable Collection<String> modIds) {
        instance = modIds == null ? null : new LoadingModList(modIds);
    }

    public @Nullable ModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }
}
