// Stand-in for rpg_foundation's GeoArmorRenderer: a geo armor model + texture, optional glow, extra layers.
package net.rpg_foundation.armor_api.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class GeoArmorRenderer {
    private final Config config;
    private final List<ArmorRenderLayer> layers;

    private GeoArmorRenderer(Config config, List<ArmorRenderLayer> layers) {
        this.config = config;
        this.layers = layers;
    }

    public static GeoArmorRenderer of(ResourceLocation modelId, ResourceLocation texture) {
        return new GeoArmorRenderer(new Config(modelId, texture, false), List.of());
    }

    /** The same renderer drawing its texture full-bright as well. */
    public GeoArmorRenderer glow() {
        return new GeoArmorRenderer(new Config(config.modelId(), config.texture(), true), layers);
    }

    /** The same renderer with one more layer. */
    public GeoArmorRenderer layer(ArmorRenderLayer layer) {
        List<ArmorRenderLayer> more = new ArrayList<>(layers);
        more.add(layer);
        more.sort(Comparator.comparingInt(ArmorRenderLayer::preferredOrder));
        return new GeoArmorRenderer(config, List.copyOf(more));
    }

    public Config config() {
        return config;
    }

    /** The layers in order. */
    public List<ArmorRenderLayer> layers() {
        return layers;
    }

    /** Runs the layers for one drawn piece. */
    public void renderLayers(ArmorRenderContext context) {
        for (ArmorRenderLayer layer : layers) layer.render(context);
    }

    public record Config(ResourceLocation modelId, ResourceLocation texture, boolean glow) {}
}
