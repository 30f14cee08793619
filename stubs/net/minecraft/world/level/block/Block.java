// Stand-in for Minecraft's Block: a block type with a default state and a collision flag.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Records the collision flag from Properties and builds one shared default state.
 */
public class Block {
    private final boolean hasCollision;
    private final BlockState defaultState;

    public Block(Properties properties) {
        this.hasCollision = properties.hasCollision;
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean hasCollision() {
        return hasCollision;
    }

    public static class Properties {
        private boolean hasCollision = true;

        public static Properties of() {
            return new Properties();
        }

        public Properties noCollission() {
            this.hasCollision = false;
            return this;
        }
    }
}
