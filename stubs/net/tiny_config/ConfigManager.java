// Stand-in for tiny_config's ConfigManager: one JSON file under config/<directory>/, read and written with Gson.
package net.tiny_config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigManager<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger("tiny_config");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Root of every config directory; the game directory's config folder by default. */
    public static Path rootDirectory = Path.of("config");

    public final String name;
    public final T defaultValue;
    /** The current value: the default until {@link #refresh()} reads the file. */
    public T value;
    private String directory = "";
    private boolean sanitize = false;

    public ConfigManager(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public Builder builder() {
        return new Builder();
    }

    /** The file this config is stored in. */
    public Path path() {
        Path dir = directory == null || directory.isEmpty() ? rootDirectory : rootDirectory.resolve(directory);
        return dir.resolve(name + ".json");
    }

    /**
     * Reads the file into {@link #value}. A missing or unreadable file keeps the current value. With
     * sanitize, null fields of the read value take the default's values and the file is written back,
     * so it lists every field.
     */
    @SuppressWarnings("unchecked")
    public void refresh() {
        Path file = path();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                T read = (T) GSON.fromJson(reader, defaultValue.getClass());
                if (read != null) {
                    value = read;
                }
            } catch (Exception e) {
                LOGGER.error("Failed to read config {}", file, e);
                return;
            }
        }
        if (sanitize) {
            fillNulls(value, defaultValue);
            save();
        }
    }

    /** Writes {@link #value} to the file, creating the directory. */
    public void save() {
        Path file = path();
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(value, writer);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to save config {}", file, e);
        }
    }

    private static void fillNulls(Object target, Object defaults) {
        if (target == null || defaults == null || target == defaults || target.getClass() != defaults.getClass()) {
            return;
        }
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                int mods = field.getModifiers();
                if (Modifier.isStatic(mods) || Modifier.isTransient(mods) || Modifier.isFinal(mods)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    if (field.get(target) == null) {
                        field.set(target, field.get(defaults));
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // Fields that cannot be accessed are left as read.
                }
            }
        }
    }

    public class Builder {
        public Builder setDirectory(String directory) {
            ConfigManager.this.directory = directory;
            return this;
        }

        public Builder sanitize(boolean sanitize) {
            ConfigManager.this.sanitize = sanitize;
            return this;
        }

        public ConfigManager<T> build() {
            return ConfigManager.this;
        }
    }
}
