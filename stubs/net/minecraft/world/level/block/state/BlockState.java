// Stand-in for Minecraft's BlockState: a block without properties; full cube or no collision.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    /** Whether the block stops movement (has a collision shape). */
    public boolean blocksMotion() {
        return block.hasCollision();
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // Level and pos are ignored; Minecraft's block state may give partial or
        // position-dependent shapes.
        return block.hasCollision() ? Shapes.block() : Shapes.empty();
    }
}
