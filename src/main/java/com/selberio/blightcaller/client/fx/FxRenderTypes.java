package com.selberio.blightcaller.client.fx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * The render types the client effects draw with: a translucent emissive entity type on a plain
 * white texture, untextured translucent quads with a lightmap, and text rendering over the mob
 * effect atlas. Extends RenderType only to reach its protected shards.
 */
public final class FxRenderTypes extends RenderType {
    /**
     * A plain white texture, so the ghost's color comes only from its vertex colors.
     */
    public static final ResourceLocation WHITE =
            ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    /**
     * Writes color but not depth, so the translucent ghost never hides what lies behind it. The
     * two trues make it take the block crumbling overlay and sort its quads on upload so
     * overlapping faces blend back to front.
     */
    public static final RenderType GHOST = RenderType.create("blightcaller_ghost",
            DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS,
            1536,
            true,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(WHITE, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .setOverlayState(OVERLAY)
                    .createCompositeState(false));

    /** The atlas that holds the mob effect sprites; one RenderType spans one texture. */
    public static final ResourceLocation MOB_EFFECT_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/mob_effects.png");

    /**
     * Flat, untextured quads: position, color and lightmap, translucent, drawn from both sides
     * without writing depth.
     */
    public static final RenderType FLAT = RenderType.create("blightcaller_flat",
            DefaultVertexFormat.POSITION_COLOR_LIGHTMAP,
            VertexFormat.Mode.QUADS,
            1536,
            false,
            false,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_TEXT_BACKGROUND_SHADER)
                    .setTextureState(NO_TEXTURE)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setLightmapState(LIGHTMAP)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    /** The vanilla text render type over the mob effect atlas. */
    public static final RenderType ICON = RenderType.text(MOB_EFFECT_ATLAS);

    /**
     * RenderType has no no-argument constructor, so this subclass must declare one; being private,
     * the class is never instantiated.
     */
    private FxRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int buffer,
                          boolean crumble, boolean sort, Runnable start, Runnable end) {
        // unused constructor.
        super(name, format, mode, buffer, crumble, sort, start, end);
    }
}
