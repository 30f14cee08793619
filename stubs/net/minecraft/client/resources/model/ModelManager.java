// Stand-in for Minecraft's ModelManager: baked models by id; unknown ids give the empty model.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelManager {
    private static final BakedModel MISSING = (state, side, random, data, renderType) -> List.of();
    /** Filled by whoever bakes models (the launcher later). */
    public final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    public BakedModel getModel(ModelResourceLocation id) {
        return models.getOrDefault(id, MISSING);
    }

    public BakedModel getMissingModel() {
        return MISSING;
    }
}
