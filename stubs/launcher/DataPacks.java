// Stand-in for the game's data-pack loading: packs on the classpath and in the world's datapacks folder, their tags, damage types and spells.
package launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.api.spell.registry.SpellRegistry;

/** The server data of the packs on the classpath: each pack is a folder holding {@code data/}. */
public final class DataPacks implements ResourceManager {
    /** Pack folders, bottom first: the classpath root (the mod's own resources), then added packs. */
    private final List<String> packs = new ArrayList<>();
    /** The world's {@code datapacks} folder: each folder in it is a pack above the others, by name. */
    private final Path worldPacks;

    public DataPacks(List<String> addedPacks, Path worldPacks) {
        packs.add("");
        packs.addAll(addedPacks);
        this.worldPacks = worldPacks;
    }

    /** Each pack's {@code data} folders with the pack's id, bottom first; the world's packs are looked up on every call. */
    private Map<Path, String> dataRoots() {
        Map<Path, String> roots = new LinkedHashMap<>();
        for (String pack : packs) {
            for (Path root : roots(pack + "data")) roots.put(root, packId(pack));
        }
        if (Files.isDirectory(worldPacks)) {
            try (Stream<Path> folders = Files.list(worldPacks)) {
                // Each folder holding a data folder counts as a pack, ordered by name; the game
                // also reads zip packs, needs a pack.mcmeta, and orders world packs by the world's
                // list of enabled packs.
                folders.filter(f -> Files.isDirectory(f.resolve("data"))).sorted()
                        .forEach(f -> roots.put(f.resolve("data"), "file/" + f.getFileName()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return roots;
    }

    // ---- ResourceManager ----

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        List<Resource> stack = getResourceStack(location);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    @Override
    public List<Resource> getResourceStack(ResourceLocation location) {
        List<Resource> stack = new ArrayList<>();
        dataRoots().forEach((root, pack) -> {
            Path file = root.resolve(location.getNamespace()).resolve(location.getPath());
            if (Files.isRegularFile(file)) stack.add(new Resource(pack, () -> Files.newInputStream(file)));
        });
        return stack;
    }

    @Override
    public Set<String> getNamespaces() {
        Set<String> namespaces = new LinkedHashSet<>();
        for (Path data : dataRoots().keySet()) {
            try (Stream<Path> children = Files.list(data)) {
                children.filter(Files::isDirectory).forEach(p -> namespaces.add(p.getFileName().toString().replace("/", "")));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return namespaces;
    }

    /** Every JSON file under {@code data/<ns>/<directory>/}, by id {@code ns:relative/path}, top pack last. */
    public Map<ResourceLocation, List<Resource>> listJson(String directory) {
        Map<ResourceLocation, List<Resource>> found = new TreeMap<>();
        for (var entry : dataRoots().entrySet()) {
            Path data = entry.getKey();
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path ns : namespaces.toList()) {
                    Path dir = ns.resolve(directory);
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                            String rel = dir.relativize(file).toString().replace('\\', '/');
                            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                                    ns.getFileName().toString().replace("/", ""), rel.substring(0, rel.length() - 5));
                            found.computeIfAbsent(id, k -> new ArrayList<>())
                                    .add(new Resource(entry.getValue(), () -> Files.newInputStream(file)));
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return found;
    }

    private static String packId(String pack) {
        return pack.isEmpty() ? "mod_resources" : pack.substring(0, pack.length() - 1);
    }

    /** The directories (on disk or inside jars) that the classpath holds under this name. */
    static List<Path> roots(String name) {
        List<Path> roots = new ArrayList<>();
        try {
            for (URL url : Collections.list(DataPacks.class.getClassLoader().getResources(name))) {
                URI uri = url.toURI();
                if ("jar".equals(uri.getScheme())) {
                    FileSystem fs;
                    try {
                        fs = FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException e) {
                        fs = FileSystems.getFileSystem(uri);
                    }
                    roots.add(fs.getPath(name));
                } else {
                    roots.add(Path.of(uri));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return roots;
    }

    // ---- loading ----

    /** The folder of a registry's entries and tags: the path alone for vanilla registries and spells. */
    static String directory(ResourceKey<? extends Registry<?>> key) {
        if (key.equals(SpellRegistry.KEY)) return SpellRegistry.DIRECTORY;
        ResourceLocation id = key.location();
        return id.getNamespace().equals("minecraft") ? id.getPath() : id.getNamespace() + "/" + id.getPath();
    }

    /** The data-pack registries: damage types and spells, with their tags. */
    public List<Registry<?>> loadDataRegistries() {
        // Only damage types and spells are built here, while the game loads every data-pack
        // registry, biomes among them.
        MappedRegistry<DamageType> damageTypes = new MappedRegistry<>(Registries.DAMAGE_TYPE);
        for (var file : listJson(directory(Registries.DAMAGE_TYPE)).entrySet()) {
            damageTypes.register(ResourceKey.create(Registries.DAMAGE_TYPE, file.getKey()),
                    DamageType.CODEC.parse(JsonOps.INSTANCE, read(last(file.getValue()))).getOrThrow());
        }
        Map<ResourceLocation, JsonElement> spellFiles = new LinkedHashMap<>();
        listJson(directory(SpellRegistry.KEY)).forEach((id, stack) -> spellFiles.put(id, read(last(stack))));
        MappedRegistry<Spell> spells = SpellRegistry.build(spellFiles);
        bindTags(damageTypes);
        bindTags(spells);
        return List.of(damageTypes, spells);
    }

    /** Binds the tags of every built-in registry. */
    public void bindBuiltInTags() {
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            bindTags(registry);
        }
    }

    /** Reads {@code data/<ns>/tags/<registry dir>/**.json}; entries that name nothing are skipped when optional. */
    public <T> void bindTags(Registry<T> registry) {
        Map<ResourceLocation, List<String>> raw = new LinkedHashMap<>();
        Map<ResourceLocation, List<Resource>> files = listJson("tags/" + directory(registry.key()));
        for (var file : files.entrySet()) {
            List<String> values = new ArrayList<>();
            for (Resource resource : file.getValue()) {
                var json = read(resource).getAsJsonObject();
                if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                for (JsonElement value : json.getAsJsonArray("values")) {
                    boolean required = !value.isJsonObject() || !value.getAsJsonObject().has("required")
                            || value.getAsJsonObject().get("required").getAsBoolean();
                    String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                    if (!id.startsWith("#") && !registry.containsKey(ResourceLocation.parse(id))) {
                        // A required entry that names nothing throws and stops the whole load,
                        // where the game logs the error and leaves only that tag out.
                        if (required) throw new IllegalStateException("Tag " + file.getKey() + " names unknown " + id);
                        continue;
                    }
                    values.add(id);
                }
            }
            raw.put(file.getKey(), values);
        }
        Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();
        for (ResourceLocation id : raw.keySet()) {
            tags.put(TagKey.create(registry.key(), id), resolve(registry, raw, id, new LinkedHashSet<>()));
        }
        if (registry instanceof MappedRegistry<T> mapped) mapped.bindTags(tags);
    }

    private static <T> List<Holder<T>> resolve(Registry<T> registry, Map<ResourceLocation, List<String>> raw,
                                               ResourceLocation tag, Set<ResourceLocation> seen) {
        List<Holder<T>> holders = new ArrayList<>();
        if (!seen.add(tag)) return holders;
        // A reference to a tag that no file defines adds nothing, even when required, where the
        // game reports it as missing and leaves the referring tag out.
        for (String value : raw.getOrDefault(tag, List.of())) {
            if (value.startsWith("#")) {
                holders.addAll(resolve(registry, raw, ResourceLocation.parse(value.substring(1)), seen));
            } else {
                registry.getHolder(ResourceLocation.parse(value)).ifPresent(holders::add);
            }
        }
        return holders;
    }

    private static Resource last(List<Resource> stack) {
        return stack.get(stack.size() - 1);
    }

    static JsonElement read(Resource resource) {
        try (Reader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
