// Stand-in for Puzzles Lib's ConfigHolder: hands out a mod's config objects by class.
package fuzs.puzzleslib.api.config.v3;

import java.util.HashMap;
import java.util.Map;

public class ConfigHolder {
    private final Map<Class<?>, Object> configs = new HashMap<>();

    public ConfigHolder(Object... configs) {
        for (Object config : configs) this.configs.put(config.getClass(), config);
    }

    /** The config of that class; throws when the holder has none. */
    public <T> T get(Class<T> type) {
        Object config = configs.get(type);
        if (config == null) throw new IllegalStateException("No config of type " + type.getName());
        return type.cast(config);
    }
}
