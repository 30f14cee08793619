// Stand-in for Minecraft's ItemInHandRenderer: draws a held item's baked model in a hand context.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Vector3f;

public class ItemInHandRenderer {
    /** First and third person: the item's model under its display transform, centred on the hand. */
    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                           PoseStack pose, MultiBufferSource buffers, int light) {
        if (stack.isEmpty()) return;
        BakedModel model = Minecraft.getInstance().getItemRenderer().getModel(stack, entity.level(), entity,
                entity.getId() + context.ordinal());
        pose.pushPose();
        model = ClientHooks.handleCameraTransforms(pose, model, context, leftHand);
        pose.translate(-0.5f, -0.5f, -0.5f);
        VertexConsumer buffer = buffers.getBuffer(Sheets.cutoutBlockSheet());
        RandomSource random = RandomSource.create(42L);
        for (Direction side : new Direction[] {null, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            for (BakedQuad quad : model.getQuads(null, side, random, ModelData.EMPTY, null)) {
                int[] data = quad.getVertices();
                int stride = data.length / 4;
                for (int v = 0; v < 4; v++) {
                    Vector3f p = pose.last().pose().transformPosition(Float.intBitsToFloat(data[v * stride]),
                            Float.intBitsToFloat(data[v * stride + 1]), Float.intBitsToFloat(data[v * stride + 2]), new Vector3f());
                    // Every quad goes to the cutout block sheet in white, with a fixed upward
                    // normal. Minecraft's item renderer picks the render type per item and applies
                    // tint colours, the quads' own normals and the enchantment glint.
                    buffer.addVertex(p.x, p.y, p.z, -1, Float.intBitsToFloat(data[v * stride + 4]),
                            Float.intBitsToFloat(data[v * stride + 5]), OverlayTexture.NO_OVERLAY, light, 0, 1, 0);
                }
            }
        }
        pose.popPose();
    }
}
