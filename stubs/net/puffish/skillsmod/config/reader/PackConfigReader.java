// Stand-in for Pufferfish's skills PackConfigReader: reads <namespace>:puffish_skills/<path> JSON from a ResourceManager.
package net.puffish.skillsmod.config.reader;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.puffish.skillsmod.api.json.JsonElement;
import net.puffish.skillsmod.api.json.JsonPath;
import net.puffish.skillsmod.api.util.Problem;
import net.puffish.skillsmod.api.util.Result;

public class PackConfigReader extends ConfigReader {
    /** Directory under data/&lt;namespace&gt;/ that holds the skills config. */
    public static final String ROOT = "puffish_skills";

    private final ResourceManager resourceManager;
    private final String namespace;

    public PackConfigReader(ResourceManager resourceManager, String namespace) {
        this.resourceManager = resourceManager;
        this.namespace = namespace;
    }

    @Override
    public Result<JsonElement, Problem> read(Path path) {
        ResourceLocation id = location(path);
        if (id == null) {
            return Result.failure(Problem.message("Invalid resource path " + namespace + ":" + ROOT + "/" + path));
        }
        Optional<Resource> resource = resourceManager.getResource(id);
        if (resource.isEmpty()) {
            return Result.failure(Problem.message("Resource " + id + " does not exist"));
        }
        try (Reader in = resource.get().openAsReader()) {
            return Result.success(new JsonElement(JsonParser.parseReader(in), JsonPath.create(id.toString())));
        } catch (JsonParseException e) {
            return Result.failure(Problem.message("Could not parse " + id + ": " + e.getMessage()));
        } catch (Exception e) {
            return Result.failure(Problem.message("Could not read " + id + ": " + e));
        }
    }

    @Override
    public boolean exists(Path path) {
        ResourceLocation id = location(path);
        return id != null && resourceManager.getResource(id).isPresent();
    }

    /** namespace:puffish_skills/a/b/c for the path a/b/c; null when the path has characters a location refuses. */
    private ResourceLocation location(Path path) {
        StringBuilder text = new StringBuilder(ROOT);
        for (int i = 0; i < path.getNameCount(); i++) {
            text.append('/').append(path.getName(i));
        }
        return ResourceLocation.tryParse(namespace + ":" + text);
    }
}
