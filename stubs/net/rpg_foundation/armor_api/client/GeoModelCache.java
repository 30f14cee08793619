// Stand-in for rpg_foundation's GeoModelCache: parsed armor models, dropped on every resource reload.
package net.rpg_foundation.armor_api.client;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.rpg_foundation.armor_api.client.model.GeoArmorModel;

public final class GeoModelCache {
    private static final Map<ResourceLocation, GeoArmorModel> MODELS = new HashMap<>();
    private static int generation;

    private GeoModelCache() {}

    /** Counts reloads; anything derived from the models is stale once this changes. */
    public static int generation() {
        return generation;
    }

    public static synchronized GeoArmorModel get(ResourceLocation id, Function<ResourceLocation, GeoArmorModel> loader) {
        return MODELS.computeIfAbsent(id, loader);
    }

    /** Resource reload: forget the models and start a new generation. */
    public static synchronized void clear() {
        MODELS.clear();
        generation++;
    }
}
