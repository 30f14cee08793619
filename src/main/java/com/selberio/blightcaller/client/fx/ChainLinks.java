package com.selberio.blightcaller.client.fx;

import com.selberio.blightcaller.Blightcaller;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Chain link geometry, drawn link by link along a path.
 * <p>
 * Two standalone models are used: {@link #NEAR}, and {@link #FAR}, which is drawn instead when
 * a style asks for it. Both are loaded lazily after model baking, and their quads are flattened
 * into plain float arrays so drawing a link needs no per-frame list walk.
 */
public final class ChainLinks {
    public static final ModelResourceLocation NEAR =
            ModelResourceLocation.standalone(Blightcaller.id("fx/chain_link"));
    public static final ModelResourceLocation FAR =
            ModelResourceLocation.standalone(Blightcaller.id("fx/chain_link_far"));

    private static List<BakedQuad> nearQuads;
    private static List<BakedQuad> farQuads;
    private static float[] nearMesh;
    private static float[] farMesh;

    /**
     * Link spacing and link width in model units. These defaults hold until the near model has
     * been measured.
     */
    private static float pitch = 3f / 8;
    private static float width = 5f / 16;

    private ChainLinks() {}

    static void registerModels(ModelEvent.RegisterAdditional event) {
        event.register(NEAR);
        event.register(FAR);
    }

    // Drop the cached quads so they are loaded again from the newly baked models.
    static void onBakingCompleted(ModelEvent.BakingCompleted event) {
        nearQuads = null;
        farQuads = null;
    }

    static float pitch() {
        // Until this first load, the defaults are returned.
        quads(false); // loading measures the model
        return pitch;
    }

    static float width() {
        quads(false);
        return width;
    }

    static List<BakedQuad> quads(boolean far) {
        // Both model lists, the measurement and both meshes are rebuilt together whenever
        // nearQuads is null. Clearing the quads after baking therefore refreshes everything on the
        // next call.
        if (nearQuads == null) {
            nearQuads = load(NEAR);
            farQuads = load(FAR);
            measure(nearQuads);
            nearMesh = mesh(nearQuads);
            farMesh = mesh(farQuads);
        }
        return far ? farQuads : nearQuads;
    }

    private static List<BakedQuad> load(ModelResourceLocation location) {
        BakedModel model = Minecraft.getInstance().getModelManager().getModel(location);
        List<BakedQuad> quads = new ArrayList<>();
        // A fixed seed means a model with random variants yields the same quads on every load.
        RandomSource random = RandomSource.create(42L);
        for (Direction side : Direction.values()) {
            quads.addAll(model.getQuads(null, side, random, ModelData.EMPTY, null));
        }
        // Quads without a cull face are appended after those of the six sides.
        quads.addAll(model.getQuads(null, null, random, ModelData.EMPTY, null));
        return quads;
    }

    /** The flattened mesh of the near or far model. */
    static float[] mesh(boolean far) {
        quads(far);
        return far ? farMesh : nearMesh;
    }

    /** Flattens quads into 8 floats per vertex: position, UV and the quad's face normal. */
    private static float[] mesh(List<BakedQuad> quads) {
        // Each quad holds 4 vertices of 8 floats, so 6 quads give 192 floats.
        float[] out = new float[quads.size() * 4 * 8];
        int o = 0;
        for (BakedQuad quad : quads) {
            int[] data = quad.getVertices();
            // This is the number of ints per vertex. Ints 0 to 2 hold the position and 4 to 5 the
            // UV, all read as raw float bits.
            int stride = data.length / 4;
            // Every vertex takes the quad's face direction as its normal.
            Vec3i n = quad.getDirection().getNormal();
            for (int v = 0; v < 4; v++) {
                int b = v * stride;
                out[o++] = Float.intBitsToFloat(data[b]);
                out[o++] = Float.intBitsToFloat(data[b + 1]);
                out[o++] = Float.intBitsToFloat(data[b + 2]);
                out[o++] = Float.intBitsToFloat(data[b + 4]);
                out[o++] = Float.intBitsToFloat(data[b + 5]);
                out[o++] = n.getX();
                out[o++] = n.getY();
                out[o++] = n.getZ();
            }
        }
        return out;
    }

    /**
     * Sets the pitch to two thirds of the model's height and the width to its X extent, so
     * neighbouring links overlap.
     */
    private static void measure(List<BakedQuad> quads) {
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (BakedQuad quad : quads) {
            int[] data = quad.getVertices();
            int stride = data.length / 4;
            for (int v = 0; v < 4; v++) {
                float x = Float.intBitsToFloat(data[v * stride]);
                float y = Float.intBitsToFloat(data[v * stride + 1]);
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
        }
        // An empty or flat model keeps the defaults. Example: a link 9/16 tall gives 9/16 * 2/3 =
        // 3/8, the default pitch. Only the near model is measured, so the far model shares its
        // spacing.
        if (maxY > minY && maxX > minX) {
            pitch = (maxY - minY) * 2f / 3f;
            width = maxX - minX;
        }
    }

    // ================= worn geometry =================

    /**
     * Emits chain links into a metal buffer and, if given, a full-bright copy of each link into
     * a sheen buffer. {@link #links} counts the links emitted.
     */
    static final class Drawer {
        private final VertexConsumer metal;
        private final VertexConsumer sheen;
        private final PoseStack.Pose base;
        /**
         * This is reused for every link; each link overwrites its last entry instead of pushing a
         * new one.
         */
        private final PoseStack pose = new PoseStack();
        private final Matrix3f basis = new Matrix3f();
        private final Matrix4f rotation = new Matrix4f();
        /** Links emitted so far. */
        int links;

        Drawer(PoseStack.Pose base, VertexConsumer metal, VertexConsumer sheen) {
            this.base = base;
            this.metal = metal;
            this.sheen = sheen;
        }

        /**
         * How a chain is drawn. {@code shown} is the fraction of an open chain's links that are
         * drawn, from the start. Links past {@code taperFrom} (a fraction of the length) shrink
         * towards 40% of their size at the end. {@code sheenTime} moves the sheen wave along the
         * chain.
         */
        static final class Style {
            float scale = 1f;
            float slim = 1f;
            boolean far;
            int light;
            float metalR = 1f, metalG = 1f, metalB = 1f;
            float sheenR, sheenG, sheenB;
            float shown = 1f;
            float taperFrom = 1f;
            float sheenTime;
            /** Overall sheen intensity; at 0.01 or below no sheen is drawn. */
            float sheenStrength = 1f;
        }

        /**
         * Draws links evenly spaced along the polyline {@code points}. A closed path also joins
         * the last point back to the first and always gets an even number of links. Every other
         * link is turned a quarter turn about its own axis.
         */
        void chain(Vec3[] points, boolean closed, Vec3 roll, Style style) {
            int count = points.length;
            // Fewer than two points make no path.
            if (count < 2) return;
            int segments = closed ? count : count - 1;
            double[] length = new double[segments + 1];
            for (int i = 0; i < segments; i++) {
                length[i + 1] = length[i] + points[(i + 1) % count].distanceTo(points[i]);
            }
            double total = length[segments];
            float step = pitch * style.scale;
            // Paths shorter than half a link are not drawn.
            if (total < step * 0.5) return;
            // The link count is length over pitch, rounded, with a minimum of 1. A closed loop is
            // made even so the alternating quarter turns also alternate across the seam. Example:
            // total 2.0 and step 0.375 give 5.33, which rounds to 5; closed makes it 6, with
            // spacing 0.333.
            int n = Math.max(1, (int) Math.round(total / step));
            if (closed && n % 2 == 1) n += 1;
            double spacing = total / n;
            // An open chain draws round(shown * n) links from its start; for example, shown 0.5
            // with n 5 gives 3. A closed chain ignores shown.
            int shownLinks = closed ? n : Mth.clamp(Math.round(style.shown * n), 0, n);

            Vec3 joint = points[0];
            int seg = 0; // the path is walked forward only
            for (int k = 0; k < shownLinks; k++) {
                // Link k runs from the previous joint to the point (k + 1) * spacing along the
                // path, so each link spans one spacing as a straight chord, even across a corner.
                double at = (k + 1) * spacing;
                // at only grows, so seg only moves forward. It stops at the last segment, and any
                // rounding overshoot is then clamped by f.
                for (; seg < segments - 1 && length[seg + 1] < at; seg++) {}
                double segLength = length[seg + 1] - length[seg];
                // A zero-length segment, from a repeated point, gives f 0 instead of dividing by
                // zero.
                double f = segLength < 1.0e-9 ? 0 : (at - length[seg]) / segLength;
                Vec3 next = points[seg].lerp(points[(seg + 1) % count], Mth.clamp(f, 0, 1));

                float along = (k + 0.5f) / n;
                float size = style.scale;
                if (along > style.taperFrom) {
                    // The factor falls to 0.4 as along approaches 1. Example: taperFrom 0.5 and
                    // along 0.75 give 1 - 0.6 * 0.5 = 0.7. With taperFrom 1 this is never entered,
                    // since along stays below 1, so there is no division by zero.
                    size *= 1f - 0.6f * (along - style.taperFrom) / (1f - style.taperFrom);
                }
                // This gives 1.4 wave crests along the chain, shifted by one full period every 1 /
                // 0.045 ≈ 22 units of sheenTime. Squaring keeps the value in 0..1 and narrows the
                // bright bands.
                float wave = 0.5f + 0.5f * Mth.sin(Mth.TWO_PI * (along * 1.4f - style.sheenTime * 0.045f));
                link(joint, next, roll, k % 2 == 1, size, style, wave * wave);
                joint = next;
            }
        }

        private void link(Vec3 a, Vec3 b, Vec3 roll, boolean turned, float size,
                          Style style, float sheenWave) {
            Vec3 axis = b.subtract(a);
            double len = axis.length();
            // A near-zero-length link is skipped and not counted in links.
            if (len < 1.0e-6) return;
            axis = axis.scale(1 / len);

            // Basis: the link runs along Y, X is the roll direction made perpendicular to it.
            Vec3 x = roll.subtract(axis.scale(roll.dot(axis)));
            if (x.lengthSqr() < 1.0e-6) {
                // the roll points along the link: take any perpendicular
                x = axis.cross(Math.abs(axis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0));
            }
            x = x.normalize();
            // x, axis and z form a right-handed basis. The turn below (x becomes z, z becomes -x)
            // is a rotation about the axis and keeps it right-handed.
            Vec3 z = x.cross(axis);
            if (turned) { // quarter turn about the link's axis
                Vec3 t = x;
                x = z;
                z = t.scale(-1);
            }
            Vec3 center = a.add(b).scale(0.5);
            // JOML fills this column by column, so model X maps to x, model Y to the link axis,
            // and model Z to z.
            basis.set((float) x.x, (float) x.y, (float) x.z,
                      (float) axis.x, (float) axis.y, (float) axis.z,
                      (float) z.x, (float) z.y, (float) z.z);

            Matrix4f m = pose.last().pose();
            m.set(base.pose())
             .translate((float) center.x, (float) center.y, (float) center.z)
             .mul(rotation.set(basis))
             .scale(size * style.slim, size, size * style.slim)
             .translate(-0.5f, -0.5f, -0.5f);
            // Normals receive only the rotation, not the scale.
            pose.last().normal().set(base.normal()).mul(basis);

            float[] mesh = ChainLinks.mesh(style.far);
            Matrix3f nor = pose.last().normal();
            int metalColor = FastColor.ARGB32.colorFromFloat(1f, style.metalR, style.metalG, style.metalB);
            boolean shine = sheen != null && style.sheenStrength > 0.01f;
            int sheenColor = 0;
            if (shine) {
                // 0.35 floor: the sheen never goes fully dark at the wave's low point
                float s = style.sheenStrength * (0.35f + 0.65f * sheenWave);
                sheenColor = FastColor.ARGB32.colorFromFloat(1f,
                    Math.min(1f, style.sheenR * s), Math.min(1f, style.sheenG * s), Math.min(1f, style.sheenB * s));
            }
            for (int i = 0; i < mesh.length; i += 8) {
                float mx = mesh[i], my = mesh[i + 1], mz = mesh[i + 2];
                // Position is m * (mx, my, mz, 1), read from JOML's column-major fields.
                float px = m.m00() * mx + m.m10() * my + m.m20() * mz + m.m30();
                float py = m.m01() * mx + m.m11() * my + m.m21() * mz + m.m31();
                float pz = m.m02() * mx + m.m12() * my + m.m22() * mz + m.m32();
                float ax = mesh[i + 5], ay = mesh[i + 6], az = mesh[i + 7];
                float nx = nor.m00() * ax + nor.m10() * ay + nor.m20() * az;
                float ny = nor.m01() * ax + nor.m11() * ay + nor.m21() * az;
                float nz = nor.m02() * ax + nor.m12() * ay + nor.m22() * az;
                metal.addVertex(px, py, pz, metalColor, mesh[i + 3], mesh[i + 4],
                    OverlayTexture.NO_OVERLAY, style.light, nx, ny, nz);
                // the sheen copy is full bright
                if (shine) sheen.addVertex(px, py, pz, sheenColor, mesh[i + 3], mesh[i + 4],
                    OverlayTexture.NO_OVERLAY, LightTexture.FULL_BRIGHT, nx, ny, nz);
            }
            links++;
        }
    }
}
