// Stand-in for FML's ModConfig: a registered config spec with its type and TOML file; loads the file into the spec.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private Path directory;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Loader plumbing: reads {@code directory/fileName} as TOML and hands it to the spec. A missing
     * file is first written with every value at its default, with the values' comments.
     */
    public void load(Path directory) throws IOException {
        this.directory = directory;
        Path file = directory.resolve(fileName);
        CommentedConfig config;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                config = new TomlParser().parse(reader);
            }
        } else {
            config = TomlFormat.newConfig();
            for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
                Object def = value.getDefault();
                config.set(value.getPath(), def instanceof Enum<?> e ? e.name() : def);
                if (value.getComment() != null) config.setComment(value.getPath(), value.getComment());
            }
            Files.createDirectories(directory);
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                new TomlWriter().write(config, writer);
            }
        }
        spec.acceptConfig(config);
    }

    /** Loader plumbing: reads the file of the last load again, as the config watcher does on a change. */
    public void reload() throws IOException {
        if (directory != null) load(directory);
    }

    /** Loader plumbing: forgets the loaded values (e.g. when a world's server config closes). */
    public void unload() {
        spec.acceptConfig(null);
    }
}
