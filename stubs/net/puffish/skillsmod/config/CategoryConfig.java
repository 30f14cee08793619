// Stand-in for Pufferfish's skills CategoryConfig: checks a category's JSON files and keeps its skill ids and roots.
package net.puffish.skillsmod.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.puffish.skillsmod.api.config.ConfigContext;
import net.puffish.skillsmod.api.json.JsonElement;
import net.puffish.skillsmod.api.json.JsonPath;
import net.puffish.skillsmod.api.util.Problem;
import net.puffish.skillsmod.api.util.Result;
import net.puffish.skillsmod.util.DisposeContext;

public final class CategoryConfig {
    private final ResourceLocation id;
    private final int index;
    /** Skill id to whether it is a root, in file order. */
    private final Map<String, Boolean> skills;
    /** Skill id to its definition object. */
    private final Map<String, JsonObject> definitions;
    private final boolean experience;
    private boolean disposed;

    private CategoryConfig(ResourceLocation id, int index, Map<String, Boolean> skills,
                           Map<String, JsonObject> definitions, boolean experience) {
        this.id = id;
        this.index = index;
        this.skills = Collections.unmodifiableMap(skills);
        this.definitions = Collections.unmodifiableMap(definitions);
        this.experience = experience;
    }

    /**
     * Checks the shapes the category needs: objects for the category, definitions and skills,
     * every skill naming a known definition with numeric x and y, and every connection joining
     * two known skills (object form with groups of "bidirectional"/"unidirectional" pairs, or the
     * older top-level list of pairs). All problems found are reported together.
     */
    public static Result<CategoryConfig, Problem> parse(
            ResourceLocation id,
            int index,
            JsonElement generalElement,
            JsonElement definitionsElement,
            JsonElement skillsElement,
            JsonElement connectionsElement,
            Optional<JsonElement> experienceElement,
            Optional<JsonElement> exchangeElement,
            ConfigContext context
    ) {
        // In this stub, exchangeElement and context are never read, and each definition is only
        // checked for being an object. The mod's parser, unlike this one, also parses the rewards
        // inside definitions and the experience file through the context.
        List<Problem> problems = new ArrayList<>();
        object(generalElement, problems);
        JsonObject definitions = object(definitionsElement, problems);
        JsonObject skillsJson = object(skillsElement, problems);

        Map<String, Boolean> skills = new LinkedHashMap<>();
        Map<String, JsonObject> definitionOf = new LinkedHashMap<>();
        if (definitions != null) {
            for (Map.Entry<String, com.google.gson.JsonElement> e : definitions.entrySet()) {
                if (!e.getValue().isJsonObject()) {
                    problems.add(problem(definitionsElement.getPath().then(e.getKey()), "expected an object"));
                }
            }
        }
        if (skillsJson != null) {
            for (Map.Entry<String, com.google.gson.JsonElement> e : skillsJson.entrySet()) {
                JsonPath path = skillsElement.getPath().then(e.getKey());
                if (!e.getValue().isJsonObject()) {
                    problems.add(problem(path, "expected an object"));
                    continue;
                }
                JsonObject skill = e.getValue().getAsJsonObject();
                com.google.gson.JsonElement definition = skill.get("definition");
                if (definition == null || !definition.isJsonPrimitive() || !definition.getAsJsonPrimitive().isString()) {
                    problems.add(problem(path.then("definition"), "expected a string"));
                } else if (definitions != null && !definitions.has(definition.getAsString())) {
                    problems.add(problem(path.then("definition"), "unknown definition " + definition.getAsString()));
                } else if (definitions != null && definitions.get(definition.getAsString()).isJsonObject()) {
                    definitionOf.put(e.getKey(), definitions.getAsJsonObject(definition.getAsString()));
                }
                for (String axis : new String[] {"x", "y"}) {
                    com.google.gson.JsonElement value = skill.get(axis);
                    if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                        problems.add(problem(path.then(axis), "expected a number"));
                    }
                }
                boolean root = false;
                com.google.gson.JsonElement rootValue = skill.get("root");
                if (rootValue != null) {
                    if (rootValue.isJsonPrimitive() && rootValue.getAsJsonPrimitive().isBoolean()) {
                        root = rootValue.getAsBoolean();
                    } else {
                        problems.add(problem(path.then("root"), "expected a boolean"));
                    }
                }
                skills.put(e.getKey(), root);
            }
        }

        com.google.gson.JsonElement connections = connectionsElement.getJson();
        JsonPath connectionsPath = connectionsElement.getPath();
        if (connections.isJsonArray()) {
            pairs(connections.getAsJsonArray(), connectionsPath, skills, problems);
        } else if (connections.isJsonObject()) {
            for (Map.Entry<String, com.google.gson.JsonElement> group : connections.getAsJsonObject().entrySet()) {
                JsonPath groupPath = connectionsPath.then(group.getKey());
                if (!group.getValue().isJsonObject()) {
                    problems.add(problem(groupPath, "expected an object"));
                    continue;
                }
                for (Map.Entry<String, com.google.gson.JsonElement> kind : group.getValue().getAsJsonObject().entrySet()) {
                    JsonPath kindPath = groupPath.then(kind.getKey());
                    if (!kind.getValue().isJsonArray()) {
                        problems.add(problem(kindPath, "expected an array"));
                    } else {
                        pairs(kind.getValue().getAsJsonArray(), kindPath, skills, problems);
                    }
                }
            }
        } else {
            problems.add(problem(connectionsPath, "expected an object or an array"));
        }

        if (!problems.isEmpty()) {
            return Result.failure(Problem.combine(problems));
        }
        // Only whether experience.json was present is kept, as a boolean, where the mod keeps a
        // parsed experience config.
        return Result.success(new CategoryConfig(id, index, skills, definitionOf, experienceElement.isPresent()));
    }

    private static JsonObject object(JsonElement element, List<Problem> problems) {
        if (element.getJson().isJsonObject()) {
            return element.getJson().getAsJsonObject();
        }
        problems.add(problem(element.getPath(), "expected an object"));
        return null;
    }

    private static void pairs(JsonArray list, JsonPath path, Map<String, Boolean> skills, List<Problem> problems) {
        for (int i = 0; i < list.size(); i++) {
            JsonPath pairPath = path.then(i);
            com.google.gson.JsonElement pair = list.get(i);
            if (!pair.isJsonArray() || pair.getAsJsonArray().size() != 2) {
                problems.add(problem(pairPath, "expected an array of two skill ids"));
                continue;
            }
            for (int j = 0; j < 2; j++) {
                com.google.gson.JsonElement end = pair.getAsJsonArray().get(j);
                if (!end.isJsonPrimitive() || !end.getAsJsonPrimitive().isString()) {
                    problems.add(problem(pairPath.then(j), "expected a string"));
                } else if (!skills.containsKey(end.getAsString())) {
                    problems.add(problem(pairPath.then(j), "unknown skill " + end.getAsString()));
                }
            }
        }
    }

    private static Problem problem(JsonPath path, String message) {
        return Problem.message(path + ": " + message);
    }

    public ResourceLocation id() {
        return id;
    }

    public int index() {
        return index;
    }

    /** Skill id to root flag, in file order. */
    public Map<String, Boolean> skills() {
        return skills;
    }

    /** Skill id to its definition object. */
    public Map<String, JsonObject> definitions() {
        return definitions;
    }

    public boolean hasExperience() {
        return experience;
    }

    public void dispose(DisposeContext context) {
        // Here dispose only sets a flag and ignores the context, unlike the mod, which passes the
        // context on to release what the category's definitions and experience set up.
        disposed = true;
    }
}
