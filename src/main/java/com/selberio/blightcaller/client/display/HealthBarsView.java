package com.selberio.blightcaller.client.display;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Layout of the health bar for the current frame: the level bar's placement and the
 * on-screen box of the plate.
 */
public interface HealthBarsView {
    /** Layout of the level bar: unit size, top edge and width. */
    record LevelBar(float unit, float top, int width) {
    }

    /** The plate's on-screen rectangle with its anchor and text positions, in pixels. */
    record Box(LivingEntity entity, int x0, int y0, int x1, int y1, int anchorX, int anchorY,
               int textX, int textX1, int titleTop, int textBottom) {
    }

    /** The level bar's layout for this entity this frame, or null when there is none. */
    @Nullable
    LevelBar levelBar(LivingEntity focused, EntityRenderer<?> renderer, float partialTick);

    /** The plate's on-screen rectangle this frame, or null when there is none. */
    @Nullable
    Box box(int screenX, int screenY, float partialTick);
}
