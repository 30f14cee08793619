// Stand-in for Minecraft's EntityRenderDispatcher: renderers by entity type (a box renderer for
// types without one) and the camera they draw for.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    /** Set by the frame loop before entities are drawn; null before the first frame. */
    public @Nullable Camera camera;
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final EntityRenderer<Entity> fallback = new EntityRenderer<>(new EntityRendererProvider.Context(this)) { };

    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        renderers.put(type, provider.create(new EntityRendererProvider.Context(this)));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) renderers.getOrDefault(entity.getType(), fallback);
    }

    /**
     * Gives the identity rotation before any camera is set; Minecraft returns the orientation
     * stored when the dispatcher is prepared.
     */
    public Quaternionf cameraOrientation() {
        return camera == null ? new Quaternionf() : camera.rotation();
    }

    public double distanceToSqr(Entity entity) {
        return camera.getPosition().distanceToSqr(entity.position());
    }
}
