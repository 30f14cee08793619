// Stand-in for Mojang's RenderSystem: only the blend flag and the projection matrix are kept.
package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;

public final class RenderSystem {
    public static boolean blend;
    private static final Matrix4f PROJECTION = new Matrix4f();

    private RenderSystem() {
    }

    public static void enableBlend() {
        // Only flips this flag in this stub; Minecraft's RenderSystem turns on OpenGL blending.
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void setProjectionMatrix(Matrix4f projection) {
        PROJECTION.set(projection);
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }
}
