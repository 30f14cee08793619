// Stand-in for Minecraft's GsonHelper: typed reads of JSON object members.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

public final class GsonHelper {
    private GsonHelper() {
    }

    public static String getAsString(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Only a JSON string passes here; Minecraft's GsonHelper accepts any primitive, so 5 would
        // read as "5" there.
        if (e instanceof JsonPrimitive p && p.isString()) return p.getAsString();
        throw new JsonParseException("Expected " + key + " to be a string");
    }

    public static int getAsInt(JsonObject o, String key, int fallback) {
        JsonElement e = o.get(key);
        if (e == null) return fallback;
        if (e instanceof JsonPrimitive p && p.isNumber()) return p.getAsInt();
        throw new JsonParseException("Expected " + key + " to be an int");
    }
}
