// Stand-in for Minecraft's RenderType: a named vertex format plus composite state. The built-in
// texture types are memoized per texture. CompositeRenderType and CompositeState.textureState
// are public, as an access transformer would make them.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        // bufferSize, affectsCrumbling and sortOnUpload are dropped here, while Minecraft keeps
        // them on the type.
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                             boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static Function<ResourceLocation, RenderType> textured(String name, VertexFormat format,
                                                                   RenderStateShard transparency) {
        // Each built-in type here gets only its texture and one other shard, with outline always
        // off. Minecraft's versions also set shader, lightmap and overlay state, and entityCutout
        // allows outlines.
        return Util.memoize(texture -> create(name, format, VertexFormat.Mode.QUADS, 1536, false, true,
                CompositeState.builder().setTextureState(new TextureStateShard(texture, false, false))
                        .setTransparencyState(transparency).createCompositeState(false)));
    }

    private static final Function<ResourceLocation, RenderType> EYES = textured("eyes", DefaultVertexFormat.NEW_ENTITY, ADDITIVE_TRANSPARENCY);
    private static final Function<ResourceLocation, RenderType> ENTITY_TRANSLUCENT = textured("entity_translucent", DefaultVertexFormat.NEW_ENTITY, TRANSLUCENT_TRANSPARENCY);
    private static final Function<ResourceLocation, RenderType> ENTITY_TRANSLUCENT_EMISSIVE = textured("entity_translucent_emissive", DefaultVertexFormat.NEW_ENTITY, TRANSLUCENT_TRANSPARENCY);
    private static final Function<ResourceLocation, RenderType> ENTITY_CUTOUT = textured("entity_cutout", DefaultVertexFormat.NEW_ENTITY, NO_CULL);
    private static final Function<ResourceLocation, RenderType> TEXT = textured("text", DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, TRANSLUCENT_TRANSPARENCY);

    public static RenderType eyes(ResourceLocation texture) {
        return EYES.apply(texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return ENTITY_TRANSLUCENT.apply(texture);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return ENTITY_TRANSLUCENT_EMISSIVE.apply(texture);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return ENTITY_CUTOUT.apply(texture);
    }

    public static RenderType text(ResourceLocation texture) {
        return TEXT.apply(texture);
    }

    /**
     * toString gives only the inherited name; Minecraft's composite type prints its name together
     * with its state.
     */
    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> { }, () -> { });
            this.state = state;
        }

        public CompositeState state() {
            return state;
        }
    }

    public static final class CompositeState {
        public final EmptyTextureStateShard textureState;
        /** The other shards, in the order they were set. */
        public final List<RenderStateShard> states;
        public final boolean outline;

        CompositeState(EmptyTextureStateShard textureState, List<RenderStateShard> states, boolean outline) {
            this.textureState = textureState;
            this.states = states;
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            private EmptyTextureStateShard textureState = NO_TEXTURE;
            private final List<RenderStateShard> states = new ArrayList<>();

            /**
             * Every setter appends, so setting one kind of state twice keeps both shards.
             * Minecraft's builder holds one shard per kind, and the later call replaces the
             * earlier one.
             */
            private CompositeStateBuilder add(RenderStateShard shard) {
                states.add(shard);
                return this;
            }

            public CompositeStateBuilder setTextureState(EmptyTextureStateShard shard) {
                textureState = shard;
                return this;
            }

            public CompositeStateBuilder setShaderState(RenderStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setTransparencyState(RenderStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setCullState(RenderStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setWriteMaskState(RenderStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setOverlayState(RenderStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setLightmapState(RenderStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setLayeringState(RenderStateShard shard) {
                return add(shard);
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(textureState, List.copyOf(states), outline);
            }
        }
    }
}
