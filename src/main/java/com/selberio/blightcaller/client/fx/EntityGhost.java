package com.selberio.blightcaller.client.fx;

import com.selberio.blightcaller.Blightcaller;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * Renders an entity's actual model, in its current pose, as a colored ghost.
 *
 * Drives the game's own renderer into a buffer source that drops everything except
 * plain model types, and retypes and recolors those.
 *
 * Entity types whose renderer throws, or draws nothing while the entity is visible,
 * are remembered as unsupported and never drawn again.
 */
public final class EntityGhost {

    private EntityGhost() {}

    // Entity types that cannot be drawn as a ghost.
    private static final Set<EntityType<?>> UNSUPPORTED = new HashSet<>();

    /** True while we are driving a render pass. */
    private static boolean drawing = false;

    /**
     * Shared by all types, so at most one warning is logged per session.
     */
    private static boolean warned = false;

    /** Whether anything can be drawn for this type. */
    public static boolean supported(EntityType<?> type) {
        return !UNSUPPORTED.contains(type);
    }

    /** How a drawn ghost should read. */
    public record Style(float r, float g, float b, float alpha, float glow) {}

    public static boolean isDrawing() {
        return drawing;
    }

    /** Whether anything was drawn. */
    public static boolean render(Entity entity, PoseStack poseStack, float partialTick, MultiBufferSource.BufferSource buffers, Style style) {
        if (drawing || !supported(entity.getType())) return false;

        Minecraft mc = Minecraft.getInstance();
        EntityRenderer<? super Entity> renderer = mc.getEntityRenderDispatcher().getRenderer(entity);

        int vertices = 0;
        // Translucent color pass.
        if (style.alpha() > 0.003f) vertices += pass(renderer, entity, poseStack, partialTick, buffers, style, false);
        // Emissive glow pass, skipped if the first pass disarmed the type.
        if (style.glow() > 0.003f && supported(entity.getType()))
            vertices += pass(renderer, entity, poseStack, partialTick, buffers, style, true);
        // A visible entity that drew nothing in a pass that ran marks its type as unsupported.
        if (vertices == 0 && (style.alpha() > 0.003f || style.glow() > 0.003f) && supported(entity.getType()) && !entity.isInvisible())
            UNSUPPORTED.add(entity.getType());
        return vertices > 0;
    }

    /** One draw pass in the given color; a throw disarms the type and is logged once. */
    private static int pass(EntityRenderer<? super Entity> renderer, Entity entity, PoseStack poseStack, float partialTick,
                            MultiBufferSource.BufferSource buffers, Style style, boolean glow) {
        GhostBuffers ghost = new GhostBuffers(buffers, style, glow);
        // The flag is set before drawing and reset in finally, so a throwing renderer cannot leave
        // it stuck. The popPose keeps the caller's stack balanced.
        drawing = true;
        poseStack.pushPose();
        try {
            Vec3 offset = renderer.getRenderOffset(entity, partialTick);
            poseStack.translate(offset.x, offset.y, offset.z);

            float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
            // Full-bright light. Recolor forces it anyway.
            renderer.render(entity, yaw, partialTick, poseStack, ghost, LightTexture.FULL_BRIGHT);
        } catch (Throwable t) {
            // This catches any Throwable and disables the type for the rest of the session.
            UNSUPPORTED.add(entity.getType());
            if (!warned) {
                warned = true;
                Blightcaller.LOGGER.warn("Blightcaller: could not draw {} as a ghost, using a fallback (reported once)", EntityType.getKey(entity.getType()), t);
            }
        } finally {
            poseStack.popPose();
            drawing = false;
        }
        // Flush exactly the types this pass drew into.
        for (RenderType type : ghost.used)
            buffers.endBatch(type);
        return ghost.vertices[0];
    }

    /**
     * The entity's model, measured instead of drawn: {@code {footRadius, height}}, with
     * -1 for a value that could not be measured.
     */
    public static float[] measure(Entity entity, float partialTick, float share) {
        if (drawing || !supported(entity.getType())) return new float[] {-1, -1};
        Minecraft mc = Minecraft.getInstance();
        EntityRenderer<? super Entity> renderer = mc.getEntityRenderDispatcher().getRenderer(entity);
        Measure measure = new Measure();
        drawing = true;
        // A fresh stack, so positions are relative to the entity origin plus its render offset,
        // not to the camera.
        PoseStack poseStack = new PoseStack();
        try {
            Vec3 offset = renderer.getRenderOffset(entity, partialTick);
            poseStack.translate(offset.x, offset.y, offset.z);
            float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
            renderer.render(entity, yaw, partialTick, poseStack, measure, LightTexture.FULL_BRIGHT);
        } catch (Throwable t) {
            // finally still clears the drawing flag.
            return new float[] {-1, -1};
        } finally {
            drawing = false;
        }
        // Height counts from the origin, or from below it if the model dips lower. With minY = 0.2
        // and maxY = 1.8 the height is 1.8. With minY = -0.1 it is 1.9.
        return new float[] {measure.footRadius(share),
                measure.size == 0 ? -1 : measure.maxY - Math.min(measure.minY, 0)};
    }

    /** Collects the vertex positions of model types for {@link #measure}. */
    private static final class Measure implements MultiBufferSource {
        /** Vertex positions, three floats each; growth stops at 65536 vertices. */
        private float[] points = new float[3 * 1024];
        private int size;
        /**
         * Extreme starting values, so the first added vertex sets both bounds.
         */
        private float minY = Float.MAX_VALUE;
        private float maxY = -Float.MAX_VALUE;

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Only model types are measured.
            return modelTexture(type).isPresent() ? new Collector() : Sink.INSTANCE;
        }

        /**
         * The horizontal radius covering 97% of the vertices in the lowest {@code share}
         * of the model's height, or -1 if there are none.
         */
        float footRadius(float share) {
            // maxY <= minY means the model is flat or has no measurable height.
            if (size == 0 || maxY <= minY) return -1;
            // With minY = 0, maxY = 2 and share = 0.25, only vertices at or below y = 0.5 count.
            float limit = minY + (maxY - minY) * share;
            float[] distances = new float[size / 3];
            int n = 0;
            for (int i = 0; i < size; i += 3) {
                // Written as !(y <= limit) so NaN heights are skipped too.
                if (!(points[i + 1] <= limit)) continue;
                // Squared distances sort the same way, so only the chosen one needs a square root.
                distances[n++] = points[i] * points[i] + points[i + 2] * points[i + 2];
            }
            if (n == 0) return -1;
            Arrays.sort(distances, 0, n);
            // Picks the 97th percentile to ignore stray outliers. n = 100 gives index 97, n = 10
            // gives index 9, and n = 1 gives index 0.
            return Mth.sqrt(distances[Math.min(n - 1, (int) (n * 0.97f))]);
        }

        private void add(float x, float y, float z) {
            if (size + 3 > points.length) {
                // Doubling from 3 × 1024 reaches exactly 3 × 65536 after six steps. Past that,
                // extra vertices are dropped and do not move the bounds.
                if (points.length >= 3 * 65536) return;
                points = Arrays.copyOf(points, points.length * 2);
            }
            points[size++] = x;
            points[size++] = y;
            points[size++] = z;
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }

        private final class Collector implements VertexConsumer {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                Measure.this.add(x, y, z);
                return this;
            }

            @Override
            public void addVertex(float x, float y, float z, int color, float u, float v,
                                  int overlayUV, int lightCoords, float nx, float ny, float nz) {
                Measure.this.add(x, y, z);
            }

            @Override
            public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
            @Override
            public VertexConsumer setUv(float u, float v) { return this; }
            @Override
            public VertexConsumer setUv1(int u, int v) { return this; }
            @Override
            public VertexConsumer setUv2(int u, int v) { return this; }
            @Override
            public VertexConsumer setNormal(float x, float y, float z) { return this; }
        }
    }

    /** The texture a type draws its model from, when it is a plain model type at all. */
    static Optional<ResourceLocation> modelTexture(RenderType type) {
        // Only composite types using the standard entity vertex format qualify.
        if (!(type instanceof RenderType.CompositeRenderType composite)
                || type.format() != DefaultVertexFormat.NEW_ENTITY) return Optional.empty();
        String name = type.name;
        // Skip eyes, shadows, glints, outlines, swirls, cracks and our own types.
        if (name.equals("eyes") || name.equals("entity_shadow") || name.contains("glint")
                || name.contains("outline")
                || name.contains("energy_swirl")
                || name.contains("crumbling")
                || name.startsWith("blightcaller")) return Optional.empty();
        // Empty when the type has no texture, and such types are then dropped.
        return composite.state().textureState.cutoutTexture();
    }

    /**
     * What the renderer draws into: model types are retyped to the ghost type, or to
     * emissive {@code eyes()} for the glow pass, and recolored; everything else is dropped.
     */
    private static final class GhostBuffers implements MultiBufferSource {
        private final MultiBufferSource.BufferSource buffers;
        private final Style style;
        private final boolean glow;
        /** The types this pass drew into, flushed when it ends. */
        final Set<RenderType> used = new LinkedHashSet<>();
        /** How many vertices this pass drew. */
        final int[] vertices = new int[1];

        GhostBuffers(MultiBufferSource.BufferSource buffers, Style style, boolean glow) {
            this.buffers = buffers;
            this.style = style;
            this.glow = glow;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            Optional<ResourceLocation> texture = modelTexture(type);
            if (texture.isEmpty()) return Sink.INSTANCE;

            // The glow is opaque with the strength baked into RGB; the color pass
            // carries the strength in alpha.
            RenderType ghostType;
            int color;
            if (glow) {
                // The glow goes into the emissive eyes() type of the same texture.
                ghostType = RenderType.eyes(texture.get());
                color = FastColor.ARGB32.colorFromFloat(1f,
                        clamp(style.r() * style.glow()), clamp(style.g() * style.glow()), clamp(style.b() * style.glow()));
            } else {
                ghostType = FxRenderTypes.GHOST;
                // RGB is passed through unclamped here. Only alpha is clamped.
                color = FastColor.ARGB32.colorFromFloat(clamp(style.alpha()), style.r(), style.g(), style.b());
            }
            used.add(ghostType);
            return new Recolor(buffers.getBuffer(ghostType), color, vertices);
        }

        private static float clamp(float v) {
            return Mth.clamp(v, 0, 1);
        }
    }

    /** Forwards a model's vertices with our color, no overlay and full light, counting them. */
    private static final class Recolor implements VertexConsumer {
        private final VertexConsumer delegate;
        private final int color;
        private final int[] vertices;

        Recolor(VertexConsumer delegate, int color, int[] vertices) {
            this.delegate = delegate;
            this.color = color;
            this.vertices = vertices;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Counts each vertex started, which render uses to decide whether anything was drawn.
            vertices[0]++;
            delegate.addVertex(x, y, z);
            return this;
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v,
                              int overlayUV, int lightCoords, float nx, float ny, float nz) {
            vertices[0]++;
            // Replaces the caller's colour, overlay and light in the packed form as well.
            delegate.addVertex(x, y, z, this.color, u, v, OverlayTexture.NO_OVERLAY, LightTexture.FULL_BRIGHT, nx, ny, nz);
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // The model's own colour is ignored.
            delegate.setColor(FastColor.ARGB32.red(color), FastColor.ARGB32.green(color),
                    FastColor.ARGB32.blue(color), FastColor.ARGB32.alpha(color));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            // UV1 carries the overlay, which is always replaced with NO_OVERLAY.
            delegate.setOverlay(OverlayTexture.NO_OVERLAY);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            // UV2 carries the light, which is always forced to full-bright.
            delegate.setLight(LightTexture.FULL_BRIGHT);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z);
            return this;
        }
    }

    /** A buffer that discards everything sent to it. */
    private static final class Sink implements VertexConsumer {
        /**
         * Stateless, so one shared instance serves every dropped type.
         */
        static final Sink INSTANCE = new Sink();

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
