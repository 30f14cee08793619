package com.selberio.blightcaller.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Seams (ribbons along a polyline) and shreds (small quads along it), drawn as flat
 * emissive quads in the chain cyan.
 *
 * Queued during the frame and drawn on {@link #flush}.
 */
final class ChainVeil {

    /** Cyan. */
    private static final float[] COLOR = {0.22f, 0.90f, 0.95f};

    /** A polyline rendered as a ribbon across its length. */
    private record Seam(Vec3[] points, boolean closed, float width, float strength, float time) {}
    /** A small quad placed along a polyline. */
    private record Shred(Vec3 at, Vec3 along, float length, float width, float strength) {}

    private final List<Seam> seams = new ArrayList<>();
    private final List<Shred> shreds = new ArrayList<>();

    /**
     * Queue a ribbon along a polyline (local space).
     *
     * @param width   half-width of the ribbon in world units
     * @param closed  true to stitch the ring back onto itself
     */
    void seam(Vec3[] points, boolean closed, float width, float strength, float time) {
        // Written as !(strength > 0.01f) so a NaN strength is rejected as well. Fewer than two
        // points give no segment to draw.
        if (!(strength > 0.01f) || points.length < 2) return;
        seams.add(new Seam(points, closed, width, strength, time));
    }

    /** Queue a shred at position {@code u} (0..1) along the polyline. */
    void shred(Vec3[] points, float u, float length, float width, float strength) {
        if (strength <= 0.01f || points.length < 2) return;
        // Maps u onto the segment index. With 5 points, u = 0.5 gives pos = 2.0, which is exactly
        // points[2].
        float pos = Mth.clamp(u, 0, 1) * (points.length - 1);
        // The min keeps u = 1 on the last segment. With 5 points, pos = 4 gives seg = 3 and a lerp
        // factor of 1, so the shred lands on points[4].
        int seg = Math.min(points.length - 2, (int) pos);
        Vec3 at = points[seg].lerp(points[seg + 1], pos - seg);
        Vec3 along = points[seg + 1].subtract(points[seg]);
        // A zero-length segment has no direction to normalize, so no shred is queued.
        if (along.lengthSqr() < 1.0E-8) return;
        // Shreds read strongest mid-line.
        float envelope = Mth.sin(Mth.PI * Mth.clamp(u, 0, 1));
        shreds.add(new Shred(at, along.normalize(), length, width, strength * envelope));
    }

    boolean isEmpty() { return seams.isEmpty() && shreds.isEmpty(); }

    /**
     * Each list is drawn and ended in its own eyes() batch, so it reaches the screen before
     * returning. Clearing afterwards means queued items last for a single flush.
     */
    void flush(PoseStack.Pose base, MultiBufferSource.BufferSource buffers) {
        if (!seams.isEmpty()) {
            RenderType type = RenderType.eyes(DrainSoulBeam.SMOKE_TEXTURE);
            VertexConsumer vc = buffers.getBuffer(type);
            for (Seam s : seams) seam(vc, base, s);
            buffers.endBatch(type);
        }
        if (!shreds.isEmpty()) {
            RenderType type = RenderType.eyes(DrainSoulBeam.GLOW_TEXTURE);
            VertexConsumer vc = buffers.getBuffer(type);
            for (Shred s : shreds) shred(vc, base, s);
            buffers.endBatch(type);
        }
        seams.clear();
        shreds.clear();
    }

    /** A ribbon along the polyline, faded toward the loose ends of open seams. */
    private static void seam(VertexConsumer vc, PoseStack.Pose base, Seam s) {
        Vec3[] p = s.points();
        int n = p.length;
        // A closed seam revisits p[0] at index n, so the last quad joins the ring back to its
        // start.
        int count = s.closed() ? n + 1 : n;
        Vec3[] sides = new Vec3[count];
        float[] along = new float[count];
        double run = 0;
        for (int i = 0; i < count; i++) {
            Vec3 at = p[i % n];
            Vec3 prev = s.closed() ? p[(i - 1 + n) % n] : p[Math.max(0, i - 1)];
            Vec3 next = s.closed() ? p[(i + 1) % n] : p[Math.min(n - 1, i + 1)];
            // The side is perpendicular to both the local tangent and the point's offset from the
            // local origin. It falls back to +Y when that is degenerate, such as a point at the
            // origin or a tangent parallel to it.
            Vec3 side = next.subtract(prev).cross(at);
            sides[i] = side.lengthSqr() < 1.0E-12 ? new Vec3(0, 1, 0) : side.normalize();
            // Arc length so far. For a closed seam at i = n, this adds the closing edge from
            // p[n-1] back to p[0].
            if (i > 0) run += at.distanceTo(p[(i - 1) % n]);
            along[i] = (float) run;
        }
        // The floor avoids dividing by zero when every point coincides.
        float total = Math.max(1.0E-3f, along[count - 1]);
        var m = base.pose();
        for (int i = 0; i < count - 1; i++) {
            Vec3 a = p[i % n], b = p[(i + 1) % n];
            float ia = intensity(s, along[i] / total, i, count);
            float ib = intensity(s, along[i + 1] / total, i + 1, count);
            Vec3 sa = sides[i].scale(s.width());
            Vec3 sb = sides[i + 1].scale(s.width());
            // V repeats the texture about 0.9 times per world unit and scrolls with time.
            float va = along[i] * 0.9f + s.time() * 0.05f;
            float vb = along[i + 1] * 0.9f + s.time() * 0.05f;
            vertex(vc, m, base, a.add(sa), 0, va, ia);
            vertex(vc, m, base, a.subtract(sa), 1, va, ia);
            vertex(vc, m, base, b.subtract(sb), 1, vb, ib);
            vertex(vc, m, base, b.add(sb), 0, vb, ib);
        }
    }

    private static float intensity(Seam s, float u, int i, int count) {
        // A pulse travels along the seam toward u = 1...
        float wave = 0.5f + 0.5f * Mth.sin(Mth.TWO_PI * (u * 1.4f - s.time() * 0.045f));
        // Ranges from 0.35 × strength in a trough to 1.0 × strength at a crest.
        float v = s.strength() * (0.35f + 0.65f * wave * wave);
        // ...and open seams fade out toward their loose ends.
        if (!s.closed()) v *= Mth.clamp(Math.min(u, 1f - u) / 0.12f, 0, 1);
        return v;
    }

    /** A small quad along the shred axis. */
    private static void shred(VertexConsumer vc, PoseStack.Pose base, Shred s) {
        Vec3 side = s.along().cross(s.at());
        side = (side.lengthSqr() < 1.0E-12 ? new Vec3(0, 1, 0) : side.normalize()).scale(s.width() * 0.5f);
        Vec3 half = s.along().scale(s.length() * 0.5f);
        var m = base.pose();
        float i = s.strength();
        vertex(vc, m, base, s.at().subtract(half).add(side), 0, 0, i);
        vertex(vc, m, base, s.at().subtract(half).subtract(side), 1, 0, i);
        vertex(vc, m, base, s.at().add(half).subtract(side), 1, 1, i);
        vertex(vc, m, base, s.at().add(half).add(side), 0, 1, i);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, PoseStack.Pose base,
                               Vec3 p, float u, float v, float intensity) {
        // Strength may exceed 1, but the colour channels must stay within 0..1.
        float i = Mth.clamp(intensity, 0, 1);
        // Alpha is fixed at 1 and brightness is carried in RGB. Light is full-bright and the
        // normal always points up.
        vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor(COLOR[0] * i, COLOR[1] * i, COLOR[2] * i, 1f)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(base, 0, 1, 0);
    }
}
