/*
 * Injects at the start of the held-item renderer's renderItem, so HandTip receives the entity,
 * stack, display context, hand side and pose stack of each held item before the item is drawn. The
 * hook only records: it returns nothing and never cancels, so vanilla rendering goes on unchanged
 * afterwards.
 */
package com.selberio.blightcaller.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selberio.blightcaller.client.fx.HandTip;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands every held item drawn in first or third person to {@link HandTip}, before it is drawn. */
@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererMixin {
    /**
     * At HEAD the pose stack is still the hand's, untouched by the item's own transforms, which
     * HandTip applies to a copy itself.
     */
    @Inject(method = "renderItem", at = @At("HEAD"))
    private void blightcaller$captureTip(LivingEntity entity, ItemStack stack, ItemDisplayContext context,
                                         boolean leftHand, PoseStack poseStack, MultiBufferSource buffers,
                                         int light, CallbackInfo ci) {
        // Every display context passed to renderItem reaches HandTip here, so any filtering by
        // context must happen inside HandTip.
        HandTip.capture(entity, stack, context, leftHand, poseStack);
    }
}
