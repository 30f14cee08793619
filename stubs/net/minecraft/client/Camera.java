// Stand-in for Minecraft's Camera: a position and a yaw/pitch rotation.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();

    /** Places the camera; yaw and pitch in degrees, as an entity's yRot/xRot. */
    public void setup(Vec3 position, float yRot, float xRot) {
        this.position = position;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) -Math.toRadians(xRot), 0f);
    }

    public Vec3 getPosition() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f getLeftVector() {
        return rotation.transform(new Vector3f(1, 0, 0));
    }

    public Vector3f getUpVector() {
        return rotation.transform(new Vector3f(0, 1, 0));
    }
}
