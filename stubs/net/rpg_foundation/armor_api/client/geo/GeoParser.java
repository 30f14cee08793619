// Stand-in for rpg_foundation's GeoParser: reads a ".geo.json" (format "minecraft:geometry") into a GeoModel.
package net.rpg_foundation.armor_api.client.geo;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class GeoParser {
    private GeoParser() {}

    /** Parses the first geometry of the file; throws on a file without one. */
    public static GeoModel parse(JsonObject json, String id) {
        JsonObject geo = json.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        JsonObject desc = geo.has("description") ? geo.getAsJsonObject("description") : new JsonObject();
        List<GeoModel.GeoBone> bones = new ArrayList<>();
        if (geo.has("bones")) {
            for (JsonElement b : geo.getAsJsonArray("bones")) {
                JsonObject bone = b.getAsJsonObject();
                List<GeoModel.GeoCube> cubes = new ArrayList<>();
                if (bone.has("cubes")) {
                    for (JsonElement c : bone.getAsJsonArray("cubes")) {
                        JsonObject cube = c.getAsJsonObject();
                        float[] origin = vec(cube, "origin", 3);
                        cubes.add(new GeoModel.GeoCube(origin, vec(cube, "size", 3),
                                cube.get("uv") instanceof JsonArray ? vec(cube, "uv", 2) : new float[2],
                                cube.has("rotation") ? vec(cube, "rotation", 3) : null,
                                cube.has("pivot") ? vec(cube, "pivot", 3) : origin,
                                cube.has("inflate") ? cube.get("inflate").getAsFloat() : 0f,
                                cube.has("mirror") && cube.get("mirror").getAsBoolean()));
                    }
                }
                bones.add(new GeoModel.GeoBone(bone.get("name").getAsString(),
                        bone.has("parent") ? bone.get("parent").getAsString() : null,
                        vec(bone, "pivot", 3), bone.has("rotation") ? vec(bone, "rotation", 3) : null, cubes));
            }
        }
        return new GeoModel(id, desc.has("texture_width") ? desc.get("texture_width").getAsInt() : 64,
                desc.has("texture_height") ? desc.get("texture_height").getAsInt() : 64, bones);
    }

    private static float[] vec(JsonObject o, String key, int n) {
        float[] v = new float[n];
        if (o.has(key)) {
            JsonArray a = o.getAsJsonArray(key);
            for (int i = 0; i < n && i < a.size(); i++) v[i] = a.get(i).getAsFloat();
        }
        return v;
    }
}
