// Stand-in for Minecraft's ModelManager: baked models by id, baked from the elements of assets/<ns>/models/<path>.json
// (each face one quad, UVs over the whole sprite); unknown ids give the empty model.
package net.minecraft.client.resources.model;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class ModelManager {
    private static final BakedModel MISSING = (state, side, random, data, renderType) -> List.of();
    public final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    public BakedModel getModel(ModelResourceLocation id) {
        // Unknown ids give a model with no quads, whereas Minecraft's missing model is the magenta
        // and black cube.
        return models.getOrDefault(id, MISSING);
    }

    public BakedModel getMissingModel() {
        return MISSING;
    }

    /** Bakes a standalone model from its JSON; a model without a file stays missing. */
    public void bake(ModelResourceLocation id, ResourceManager resources) throws java.io.IOException {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.id().getNamespace(), "models/" + id.id().getPath() + ".json");
        Optional<Resource> resource = resources.getResource(file);
        if (resource.isEmpty()) return;
        JsonObject json;
        try (var reader = new InputStreamReader(resource.get().open(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        Map<Direction, List<BakedQuad>> quads = new HashMap<>();
        // Only this file's elements are read; parent models, textures, face uv and rotations are
        // not resolved as Minecraft does.
        for (JsonElement e : json.getAsJsonArray("elements")) {
            JsonObject element = e.getAsJsonObject();
            float[] from = vec(element, "from"), to = vec(element, "to");
            for (Map.Entry<String, JsonElement> face : element.getAsJsonObject("faces").entrySet()) {
                Direction side = Direction.valueOf(face.getKey().toUpperCase(java.util.Locale.ROOT));
                JsonObject f = face.getValue().getAsJsonObject();
                Direction cull = f.has("cullface") ? Direction.valueOf(f.get("cullface").getAsString().toUpperCase(java.util.Locale.ROOT)) : null;
                quads.computeIfAbsent(cull, k -> new ArrayList<>()).add(quad(side, from, to));
            }
        }
        models.put(id, (state, side, random, data, renderType) -> quads.getOrDefault(side, List.of()));
    }

    /** The face of the box on the given side: 4 vertices of 8 ints (position, colour, UV, light, normal). */
    private static BakedQuad quad(Direction side, float[] from, float[] to) {
        int a = side.getAxis().ordinal(), u = (a + 1) % 3, w = (a + 2) % 3;
        int[] data = new int[32];
        for (int c = 0; c < 4; c++) {
            float[] p = new float[3];
            p[a] = (side.getNormal().getX() + side.getNormal().getY() + side.getNormal().getZ() > 0 ? to[a] : from[a]) / 16f;
            p[u] = (c == 1 || c == 2 ? to[u] : from[u]) / 16f;
            p[w] = (c >= 2 ? to[w] : from[w]) / 16f;
            for (int i = 0; i < 3; i++) data[c * 8 + i] = Float.floatToRawIntBits(p[i]);
            // Colour -1 is opaque white; UVs are 0..1 floats, while Minecraft stores atlas
            // coordinates of the face's sprite.
            data[c * 8 + 3] = -1;
            data[c * 8 + 4] = Float.floatToRawIntBits(c == 1 || c == 2 ? 1f : 0f);
            data[c * 8 + 5] = Float.floatToRawIntBits(c >= 2 ? 1f : 0f);
        }
        return new BakedQuad(data, side);
    }

    private static float[] vec(JsonObject o, String key) {
        var a = o.getAsJsonArray(key);
        return new float[] {a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
    }
}
