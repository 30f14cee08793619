// Stand-in for NeoForge's RenderNameTagEvent: asks whether an entity's name tag is drawn this frame.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.util.TriState;

public class RenderNameTagEvent extends Event {
    private final Entity entity;
    private final EntityRenderer<?> entityRenderer;
    private final float partialTick;
    private TriState canRender = TriState.DEFAULT;

    public RenderNameTagEvent(Entity entity, EntityRenderer<?> entityRenderer, float partialTick) {
        this.entity = entity;
        this.entityRenderer = entityRenderer;
        this.partialTick = partialTick;
    }

    public Entity getEntity() {
        return entity;
    }

    public EntityRenderer<?> getEntityRenderer() {
        return entityRenderer;
    }

    public float getPartialTick() {
        return partialTick;
    }

    /** TRUE forces the tag, FALSE hides it, DEFAULT leaves it to the renderer. */
    public TriState canRender() {
        // Nothing ever sets this field, so it stays DEFAULT; NeoForge's event has setCanRender for
        // listeners.
        return canRender;
    }
}
