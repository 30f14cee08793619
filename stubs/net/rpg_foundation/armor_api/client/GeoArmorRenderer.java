// Stand-in for rpg_foundation's GeoArmorRenderer: a geo armor model + texture, optional glow, extra layers; draws a worn piece.
package net.rpg_foundation.armor_api.client;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.rpg_foundation.armor_api.client.geo.GeoParser;
import net.rpg_foundation.armor_api.client.model.GeoArmorModel;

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

    /**
     * Draws the piece worn in the slot, at the entity's feet in the given pose: the slot's bones with the texture
     * (and full-bright again with glow), then the layers.
     */
    public void render(LivingEntity entity, EquipmentSlot slot, PoseStack pose, MultiBufferSource buffers, int light) {
        GeoArmorModel model = GeoModelCache.get(config.modelId(), GeoArmorRenderer::load);
        if (model == null) return;
        pose.pushPose();
        pose.translate(0, 1.5, 0);
        pose.scale(-1, -1, 1);
        VertexConsumer base = buffers.getBuffer(RenderType.entityCutout(config.texture()));
        model.part(slot).visit(pose, (at, path, index, cube) -> cube.compile(at, base, light, OverlayTexture.NO_OVERLAY, -1));
        if (config.glow()) {
            VertexConsumer glow = buffers.getBuffer(RenderType.eyes(config.texture()));
            model.part(slot).visit(pose, (at, path, index, cube) -> cube.compile(at, glow, light, OverlayTexture.NO_OVERLAY, -1));
        }
        renderLayers(new ArmorRenderContext(slot, entity, model, ArmorRenderContext.Overrides.NONE, this, config.texture(), buffers, pose));
        pose.popPose();
    }

    /** The geo model read from its resource; null when it is missing or unreadable. */
    private static GeoArmorModel load(ResourceLocation id) {
        var resource = Minecraft.getInstance().getResourceManager().getResource(id);
        if (resource.isEmpty()) return null;
        try (var reader = new InputStreamReader(resource.get().open(), StandardCharsets.UTF_8)) {
            return new GeoArmorModel(GeoParser.parse(JsonParser.parseReader(reader).getAsJsonObject(), id.toString()));
        } catch (Exception e) {
            return null;
        }
    }

    /** Runs the layers for one drawn piece. */
    public void renderLayers(ArmorRenderContext context) {
        for (ArmorRenderLayer layer : layers) layer.render(context);
    }

    public record Config(ResourceLocation modelId, ResourceLocation texture, boolean glow) {}
}
