/*
 * Binds geo models and textures to the mod's armor sets. Each set gets one GeoArmorRenderer built
 * from a model and textures/armor/<texture>.png, with optional glow and extra layers, and it is
 * registered for all four pieces.
 */
package com.selberio.blightcaller.client;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.item.BlightcallerItems;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.rpg_foundation.armor_api.client.ArmorRenderLayer;
import net.rpg_foundation.armor_api.client.ArmorRenderers;
import net.rpg_foundation.armor_api.client.GeoArmorRenderer;
import net.spell_engine.rpg_series.item.Armor;

public final class BlightcallerArmorRenderers {
    private static final ResourceLocation ROBE_MODEL = Blightcaller.id("geo/blightcaller_robe.geo.json");

    private BlightcallerArmorRenderers() {}

    public static void register() {
        // The first three sets share the robe model and differ only by texture, and only
        // blightcaller_robe renders without glow.
        register(BlightcallerItems.blightcallerRobe, ROBE_MODEL, "blightcaller_robe", false);
        register(BlightcallerItems.blightRobe, ROBE_MODEL, "blight_robe", true);
        register(BlightcallerItems.netheriteBlightRobe, ROBE_MODEL, "netherite_blight_robe", true);
        register(BlightcallerItems.blightsporeRobe, Blightcaller.id("geo/blightspore_robe.geo.json"),
                "blightspore_robe", true);
        register(BlightcallerItems.hexbinderRobe, Blightcaller.id("geo/hexbinder_robe.geo.json"),
                "hexbinder_robe", true, new HexbinderEyeLayer());
    }

    private static void register(Armor.Set<?> set, ResourceLocation model, String texture, boolean glow, ArmorRenderLayer... layers) {
        // A set that is still null is logged and skipped instead of throwing, so one missing set
        // does not stop the other sets from getting renderers.
        if (set == null) {
            Blightcaller.LOGGER.error("Armor set {} is not registered, no armor renderer", texture);
            return;
        }
        // The results of glow() and layer() are reassigned, so the registered renderer is whatever
        // the last call returned.
        GeoArmorRenderer renderer = GeoArmorRenderer.of(model, Blightcaller.id("textures/armor/" + texture + ".png"));
        if (glow) {
            renderer = renderer.glow();
        }
        for (ArmorRenderLayer layer : layers) {
            renderer = renderer.layer(layer);
        }
        ArmorRenderers.register(renderer, new ItemLike[]{set.head, set.chest, set.legs, set.feet});
    }
}
