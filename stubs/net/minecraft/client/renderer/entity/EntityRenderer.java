// Stand-in for Minecraft's EntityRenderer: by default draws the entity's bounding box as six
// textured quads (the stand-in "model"), relative to the entity position.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public Vec3 getRenderOffset(T entity, float partialTick) {
        return Vec3.ZERO;
    }

    /** assets textures/entity/<type path>.png of the entity type's namespace. */
    public ResourceLocation getTextureLocation(T entity) {
        // Minecraft leaves getTextureLocation abstract; this default builds the path from the
        // entity type id.
        ResourceLocation id = EntityType.getKey(entity.getType());
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/entity/" + id.getPath() + ".png");
    }

    /**
     * Minecraft's base render draws no body, only the name tag. Here the box is drawn and no name
     * tag is drawn.
     */
    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        AABB b = entity.getBoundingBox().move(-entity.getX(), -entity.getY(), -entity.getZ());
        new ModelPart.Cube((float) b.minX * 16, (float) b.minY * 16, (float) b.minZ * 16,
                (float) b.maxX * 16, (float) b.maxY * 16, (float) b.maxZ * 16)
                .compile(pose.last(), buffers.getBuffer(RenderType.entityCutout(getTextureLocation(entity))),
                        light, OverlayTexture.NO_OVERLAY, -1);
    }

    protected boolean shouldShowName(T entity) {
        return Minecraft.renderNames() && entity == Minecraft.getInstance().crosshairPickEntity;
    }
}
