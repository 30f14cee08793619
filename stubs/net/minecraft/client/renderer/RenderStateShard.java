// Stand-in for Minecraft's RenderStateShard: a named piece of render state. Nothing is set up on a
// GPU; name, cutoutTexture() and the nested texture shards are public as an access transformer would make them.
package net.minecraft.client.renderer;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class RenderStateShard {
    public final String name;
    protected final Runnable setupState;
    protected final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    private static RenderStateShard shard(String name) {
        return new RenderStateShard(name, () -> { }, () -> { });
    }

    protected static final RenderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER = shard("rendertype_entity_translucent_emissive_shader");
    protected static final RenderStateShard RENDERTYPE_TEXT_BACKGROUND_SHADER = shard("rendertype_text_background_shader");
    protected static final RenderStateShard RENDERTYPE_EYES_SHADER = shard("rendertype_eyes_shader");
    protected static final RenderStateShard TRANSLUCENT_TRANSPARENCY = shard("translucent_transparency");
    protected static final RenderStateShard ADDITIVE_TRANSPARENCY = shard("additive_transparency");
    protected static final RenderStateShard CULL = shard("cull");
    protected static final RenderStateShard NO_CULL = shard("no_cull");
    protected static final RenderStateShard COLOR_WRITE = shard("color_write");
    protected static final RenderStateShard OVERLAY = shard("overlay");
    protected static final RenderStateShard LIGHTMAP = shard("lightmap");
    protected static final RenderStateShard VIEW_OFFSET_Z_LAYERING = shard("view_offset_z_layering");
    protected static final EmptyTextureStateShard NO_TEXTURE = new EmptyTextureStateShard();

    @Override
    public String toString() {
        return name;
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard() {
            super("texture", () -> { }, () -> { });
        }

        public Optional<ResourceLocation> cutoutTexture() {
            return Optional.empty();
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final ResourceLocation texture;

        /**
         * blur and mipmap are ignored here; in Minecraft they choose the texture's filtering and
         * mipmapping.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            this.texture = texture;
        }

        @Override
        public Optional<ResourceLocation> cutoutTexture() {
            return Optional.of(texture);
        }
    }
}
