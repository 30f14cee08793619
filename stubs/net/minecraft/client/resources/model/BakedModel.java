// Stand-in for Minecraft's BakedModel (NeoForge getQuads form): quads per cull side.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface BakedModel {
    /**
     * Only getQuads; Minecraft's BakedModel also declares lighting, particle and transform
     * methods.
     */
    List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random,
                             ModelData data, @Nullable RenderType renderType);
}
