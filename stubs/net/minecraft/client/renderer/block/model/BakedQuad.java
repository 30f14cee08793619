// Stand-in for Minecraft's BakedQuad: packed vertex data of one face and its direction.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

/**
 * Carries no tint index, sprite or shade flag, which Minecraft's quads have.
 */
public class BakedQuad {
    private final int[] vertices;
    private final Direction direction;

    public BakedQuad(int[] vertices, Direction direction) {
        this.vertices = vertices;
        this.direction = direction;
    }

    public int[] getVertices() {
        return vertices;
    }

    public Direction getDirection() {
        return direction;
    }
}
