// Stand-in for FML's ModList: answers which mod ids are running; the set is filled by the loader.
package net.neoforged.fml;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = new CopyOnWriteArraySet<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Loader plumbing: replaces the set of running mod ids. */
    public void setLoadedMods(Collection<String> modIds) {
        loaded.clear();
        loaded.addAll(modIds);
    }

    /** Loader plumbing: the running mod ids. */
    public Set<String> getLoadedMods() {
        return Set.copyOf(loaded);
    }
}
