// Stand-in for rpg_foundation's ArmorRenderers: which geo renderer draws which armor item.
package net.rpg_foundation.armor_api.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public final class ArmorRenderers {
    private static final Map<Item, GeoArmorRenderer> RENDERERS = new HashMap<>();

    private ArmorRenderers() {}

    public static void register(GeoArmorRenderer renderer, ItemLike... items) {
        for (ItemLike item : items) RENDERERS.put(item.asItem(), renderer);
    }

    public static @Nullable GeoArmorRenderer get(Item item) {
        return RENDERERS.get(item);
    }
}
