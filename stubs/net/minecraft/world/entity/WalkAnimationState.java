// Stand-in for Minecraft's WalkAnimationState: the limb-swing speed, kept with its previous-tick value.
package net.minecraft.world.entity;

/**
 * Keeps no limb position and has no update step, unlike Minecraft's WalkAnimationState.
 */
public class WalkAnimationState {
    private float speedOld;
    private float speed;

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float speed() {
        return speed;
    }

    /** The speed between the previous tick and this one. */
    public float speed(float partialTick) {
        return speedOld + (speed - speedOld) * partialTick;
    }

    /** Plumbing: remembers this tick's speed as the previous one. */
    public void tickOld() {
        speedOld = speed;
    }
}
