// Stand-in for Minecraft's Vec2: a pair of floats.
package net.minecraft.world.phys;

/**
 * Float pair; equals uses Float.compare, so -0.0f differs from 0.0f.
 */
public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0f, 0.0f);

    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec2 other && Float.compare(other.x, x) == 0 && Float.compare(other.y, y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.hashCode(x) + Float.hashCode(y);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
