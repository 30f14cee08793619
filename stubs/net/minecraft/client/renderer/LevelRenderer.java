// Stand-in for Minecraft's LevelRenderer: the light lookup only. The stand-in levels have no
// light engine, so every position is fully lit.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public final class LevelRenderer {
    private LevelRenderer() {
    }

    public static int getLightColor(BlockGetter level, BlockPos pos) {
        return LightTexture.pack(15, 15);
    }
}
