// Stand-in for Pufferfish's skills ConfigReader: reads the JSON files of listed categories and parses them.
package net.puffish.skillsmod.config.reader;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.puffish.skillsmod.api.config.ConfigContext;
import net.puffish.skillsmod.api.json.JsonElement;
import net.puffish.skillsmod.api.util.Problem;
import net.puffish.skillsmod.api.util.Result;
import net.puffish.skillsmod.config.CategoryConfig;

/**
 * Reads each listed category's files through the abstract read and exists and collects every
 * problem found, so one failing category fails the whole batch; optional files that do not exist
 * are skipped.
 */
public abstract class ConfigReader {

    /** Reads one file, given relative to the reader's root (for example categories/x/skills.json). */
    public abstract Result<JsonElement, Problem> read(Path path);

    public abstract boolean exists(Path path);

    /**
     * Reads categories/&lt;id&gt;/{category,definitions,skills,connections}.json (experience.json and
     * exchange.json when present) for each id, in list order; the categories are numbered from
     * firstIndex on. Any problem fails the whole read, with every problem found.
     */
    public Result<Map<ResourceLocation, CategoryConfig>, Problem> readCategories(
            String namespace, List<String> ids, int firstIndex, ConfigContext context) {
        Map<ResourceLocation, CategoryConfig> categories = new LinkedHashMap<>();
        List<Problem> problems = new ArrayList<>();
        int index = firstIndex;
        for (String id : ids) {
            Result<CategoryConfig, Problem> category = readCategory(namespace, id, index++, context);
            category.getSuccess().ifPresent(config -> categories.put(config.id(), config));
            category.getFailure().ifPresent(problems::add);
        }
        if (!problems.isEmpty()) {
            return Result.failure(Problem.combine(problems));
        }
        return Result.success(categories);
    }

    private Result<CategoryConfig, Problem> readCategory(String namespace, String id, int index, ConfigContext context) {
        ResourceLocation categoryId = ResourceLocation.tryParse(namespace + ":" + id);
        if (categoryId == null) {
            return Result.failure(Problem.message("Invalid category id " + namespace + ":" + id));
        }
        Path dir = Path.of("categories", id);
        List<Problem> problems = new ArrayList<>();
        JsonElement general = required(dir.resolve("category.json"), problems);
        JsonElement definitions = required(dir.resolve("definitions.json"), problems);
        JsonElement skills = required(dir.resolve("skills.json"), problems);
        JsonElement connections = required(dir.resolve("connections.json"), problems);
        Optional<JsonElement> experience = optional(dir.resolve("experience.json"), problems);
        Optional<JsonElement> exchange = optional(dir.resolve("exchange.json"), problems);
        if (!problems.isEmpty()) {
            return Result.failure(Problem.combine(problems));
        }
        return CategoryConfig.parse(categoryId, index, general, definitions, skills, connections,
                experience, exchange, context);
    }

    private JsonElement required(Path path, List<Problem> problems) {
        Result<JsonElement, Problem> result = read(path);
        result.getFailure().ifPresent(problems::add);
        return result.getSuccess().orElse(null);
    }

    private Optional<JsonElement> optional(Path path, List<Problem> problems) {
        if (!exists(path)) {
            return Optional.empty();
        }
        return Optional.ofNullable(required(path, problems));
    }
}
