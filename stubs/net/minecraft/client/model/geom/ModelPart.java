// Stand-in for Minecraft's ModelPart: a posed tree of boxes ("cubes", in model pixels).
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    /**
     * No scale step here; Minecraft's parts also scale by xScale, yScale and zScale after
     * rotating.
     */
    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0 || yRot != 0 || zRot != 0) {
            pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }

    /** Hands every cube with its pose to the visitor; paths are "/child/grandchild". */
    public void visit(PoseStack pose, Visitor visitor) {
        visit(pose, visitor, "");
    }

    private void visit(PoseStack pose, Visitor visitor, String path) {
        pose.pushPose();
        translateAndRotate(pose);
        for (int i = 0; i < cubes.size(); i++) visitor.visit(pose.last(), path, i, cubes.get(i));
        children.forEach((name, child) -> child.visit(pose, visitor, path + "/" + name));
        pose.popPose();
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    public static final class Cube {
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        public Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        /** Emits the six faces (4 vertices each, UVs spanning 0..1), positions in blocks. */
        public void compile(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int color) {
            // Minecraft instead maps each face to its own region of the texture sheet from the
            // cube's texture offset, so faces there do not all show the whole texture.
            float[] lo = {minX / 16f, minY / 16f, minZ / 16f};
            float[] hi = {maxX / 16f, maxY / 16f, maxZ / 16f};
            Matrix4f m = pose.pose();
            for (int a = 0; a < 3; a++) {
                int u = (a + 1) % 3;
                int w = (a + 2) % 3;
                for (int s = 0; s < 2; s++) {
                    float[] n = new float[3];
                    n[a] = s * 2 - 1;
                    Vector3f normal = pose.normal().transform(new Vector3f(n));
                    for (int c = 0; c < 4; c++) {
                        boolean cu = c == 1 || c == 2;
                        boolean cw = c >= 2;
                        float[] v = new float[3];
                        v[a] = s == 0 ? lo[a] : hi[a];
                        v[u] = cu ? hi[u] : lo[u];
                        v[w] = cw ? hi[w] : lo[w];
                        Vector3f p = m.transformPosition(v[0], v[1], v[2], new Vector3f());
                        buffer.addVertex(p.x, p.y, p.z, color, cu ? 1 : 0, cw ? 1 : 0, overlay, light,
                                normal.x, normal.y, normal.z);
                    }
                }
            }
        }
    }
}
