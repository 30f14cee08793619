// Stand-in for Minecraft's Language: en_us translations loaded from every assets/<ns>/lang/en_us.json on the classpath,
// until the client injects its selected language.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static volatile Language instance;

    private final Map<String, String> entries;

    protected Language(Map<String, String> entries) {
        this.entries = Collections.unmodifiableMap(entries);
    }

    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                current = instance;
                if (current == null) {
                    current = new Language(load());
                    instance = current;
                }
            }
        }
        return current;
    }

    /** The language translations come from from now on. */
    public static void inject(Language language) {
        instance = language;
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }

    /**
     * Merges en_us.json from every namespace on the class path, with a later file overwriting an
     * earlier one's keys, whereas Minecraft's default language reads only the minecraft
     * namespace's file.
     */
    private static Map<String, String> load() {
        Map<String, String> out = new HashMap<>();
        Set<String> done = new HashSet<>();
        try {
            // Class path entries: directories and jars.
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                if (entry.isEmpty()) {
                    continue;
                }
                Path path = Paths.get(entry);
                if (Files.isDirectory(path)) {
                    Path assets = path.resolve("assets");
                    if (Files.isDirectory(assets)) {
                        try (Stream<Path> namespaces = Files.list(assets)) {
                            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                                Path file = ns.resolve("lang/en_us.json");
                                if (Files.isRegularFile(file) && done.add(file.toFile().toURI().toURL().toString())) {
                                    try (InputStream in = Files.newInputStream(file)) {
                                        read(in, out);
                                    }
                                }
                            }
                        }
                    }
                } else if (Files.isRegularFile(path) && entry.endsWith(".jar")) {
                    try (JarFile jar = new JarFile(path.toFile())) {
                        Enumeration<JarEntry> jarEntries = jar.entries();
                        while (jarEntries.hasMoreElements()) {
                            JarEntry jarEntry = jarEntries.nextElement();
                            String key = "jar:" + path.toFile().toURI().toURL() + "!/" + jarEntry.getName();
                            if (LANG_FILE.matcher(jarEntry.getName()).matches() && done.add(key)) {
                                try (InputStream in = jar.getInputStream(jarEntry)) {
                                    read(in, out);
                                }
                            }
                        }
                    }
                }
            }
            // Anything else the class loader sees (e.g. a launcher's own loader), found through assets/ roots.
            ClassLoader loader = Language.class.getClassLoader();
            Enumeration<URL> roots = loader.getResources("assets/");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                for (String file : langFiles(root)) {
                    URL url = new URL(root, file.substring("assets/".length()));
                    if (done.add(url.toString())) {
                        try (InputStream in = url.openStream()) {
                            read(in, out);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load the language files", e);
        }
        return out;
    }

    /** The lang file paths (relative to the class path root) under one assets/ directory or jar. */
    private static List<String> langFiles(URL assetsRoot) throws IOException {
        List<String> files = new ArrayList<>();
        if ("file".equals(assetsRoot.getProtocol())) {
            Path dir;
            try {
                dir = Paths.get(assetsRoot.toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> namespaces = Files.list(dir)) {
                for (Path ns : (Iterable<Path>) namespaces::iterator) {
                    if (Files.isRegularFile(ns.resolve("lang/en_us.json"))) {
                        files.add("assets/" + ns.getFileName() + "/lang/en_us.json");
                    }
                }
            }
        } else {
            URLConnection connection = assetsRoot.openConnection();
            if (connection instanceof JarURLConnection jar) {
                JarFile jarFile = jar.getJarFile();
                Enumeration<JarEntry> jarEntries = jarFile.entries();
                while (jarEntries.hasMoreElements()) {
                    String name = jarEntries.nextElement().getName();
                    if (LANG_FILE.matcher(name).matches()) {
                        files.add(name);
                    }
                }
            }
        }
        return files;
    }

    private static void read(InputStream in, Map<String, String> out) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                // Non-primitive values are skipped and the rest kept as written, whereas
                // Minecraft's loader fails on a value that is not a string and rewrites %d or %f
                // specifiers to %s.
                if (entry.getValue().isJsonPrimitive()) {
                    out.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
    }
}
