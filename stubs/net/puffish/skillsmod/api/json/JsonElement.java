// Stand-in for Pufferfish's skills JsonElement: a Gson element together with its JsonPath.
package net.puffish.skillsmod.api.json;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import net.puffish.skillsmod.api.util.Problem;
import net.puffish.skillsmod.api.util.Result;

/**
 * Pairs a Gson element with its JsonPath; parseString gives a failure Result on a parse error
 * instead of throwing.
 */
public final class JsonElement {
    private final com.google.gson.JsonElement json;
    private final JsonPath path;

    public JsonElement(com.google.gson.JsonElement json, JsonPath path) {
        this.json = json;
        this.path = path;
    }

    public static Result<JsonElement, Problem> parseString(String text, JsonPath path) {
        try {
            return Result.success(new JsonElement(JsonParser.parseString(text), path));
        } catch (JsonParseException e) {
            return Result.failure(Problem.message("Could not parse " + path + ": " + e.getMessage()));
        }
    }

    public com.google.gson.JsonElement getJson() {
        return json;
    }

    public JsonPath getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path + " = " + json;
    }
}
