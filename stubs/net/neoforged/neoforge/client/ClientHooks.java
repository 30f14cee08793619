// Stand-in for NeoForge's ClientHooks: the item display transform hook.
package net.neoforged.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;

public final class ClientHooks {
    private ClientHooks() {}

    /**
     * Applies the model's display transform for the context to the pose and returns the model to
     * draw. Baked models here carry no display transforms (identity), so the pose stays as it is.
     */
    public static BakedModel handleCameraTransforms(PoseStack poseStack, BakedModel model, ItemDisplayContext context,
                                                    boolean leftHand) {
        // NeoForge calls model.applyTransform here; this stub never touches the pose.
        return model;
    }
}
