// Stand-in for Minecraft's MultiBufferSource: hands out a vertex sink per render type.
// BufferSource records instead of drawing: vertices and the lowest vertex alpha per render type name, on flush.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        /** Vertices drawn (flushed) so far, by render type name. */
        public final Map<String, Integer> drawn = new LinkedHashMap<>();
        /** The lowest alpha (0-255) of the vertices drawn so far, by render type name. */
        public final Map<String, Integer> faintest = new LinkedHashMap<>();
        private final Map<RenderType, Counter> pending = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Every type stays pending until endBatch here. Minecraft's BufferSource flushes the
            // previous shared type when a different one is requested.
            return pending.computeIfAbsent(type, t -> new Counter());
        }

        public void endBatch() {
            for (RenderType type : List.copyOf(pending.keySet())) endBatch(type);
        }

        public void endBatch(RenderType type) {
            Counter counter = pending.remove(type);
            if (counter != null && counter.vertices > 0) {
                drawn.merge(type.name, counter.vertices, Integer::sum);
                faintest.merge(type.name, counter.faintest, Math::min);
            }
        }
    }

    /** A vertex sink that only counts the vertices begun and keeps the lowest alpha set. */
    class Counter implements VertexConsumer {
        public int vertices;
        public int faintest = 255;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            faintest = Math.min(faintest, a);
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
