// Stand-in for rpg_foundation's ArmorRenderContext: everything a layer needs about the piece being drawn.
package net.rpg_foundation.armor_api.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.rpg_foundation.armor_api.client.model.GeoArmorModel;

import org.jetbrains.annotations.Nullable;

public record ArmorRenderContext(EquipmentSlot slot, LivingEntity entity, GeoArmorModel model, Overrides overrides,
                                 GeoArmorRenderer renderer, ResourceLocation texture,
                                 MultiBufferSource vertexConsumers, PoseStack matrices) {
    /** Per-stack replacements of the renderer's model and texture (null: none). */
    public record Overrides(@Nullable ResourceLocation model, @Nullable ResourceLocation texture) {
        public static final Overrides NONE = new Overrides(null, null);
    }
}
