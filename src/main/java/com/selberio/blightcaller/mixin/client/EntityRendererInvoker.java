/*
 * Invoker mixin that lets other code call EntityRenderer.shouldShowName on any renderer by casting
 * the renderer to this interface.
 */
package com.selberio.blightcaller.mixin.client;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the renderer's {@code shouldShowName} check. */
@Mixin(EntityRenderer.class)
public interface EntityRendererInvoker {
    @Invoker("shouldShowName")
    boolean blightcaller$shouldShowName(Entity entity);
}
