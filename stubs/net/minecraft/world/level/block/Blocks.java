// Stand-in for Minecraft's Blocks: the vanilla blocks the project names.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block(Block.Properties.of().noCollission());
    public static final Block BONE_BLOCK = new Block(Block.Properties.of());

    private Blocks() {}
}
