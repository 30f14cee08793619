// Stand-in for Minecraft's BlockParticleOption: a block-textured particle for one block state.
package net.minecraft.core.particles;

import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    public BlockState getState() {
        return state;
    }

    @Override
    public ParticleType<BlockParticleOption> getType() {
        return type;
    }

    /** No block-state codec exists in the stand-ins, so these codecs refuse to (de)serialize. */
    static MapCodec<BlockParticleOption> codec(ParticleType<BlockParticleOption> type) {
        // Both directions always give an error here, unlike Minecraft, whose block particle codec
        // reads and writes a block_state field.
        return new MapCodec<>() {
            @Override
            public DataResult<BlockParticleOption> decode(JsonOps ops, JsonObject input) {
                return DataResult.error(() -> "Block particles can't be read: no block state codec");
            }

            @Override
            public DataResult<JsonObject> encode(BlockParticleOption value, JsonOps ops, JsonObject prefix) {
                return DataResult.error(() -> "Block particles can't be written: no block state codec");
            }
        };
    }

    static StreamCodec<RegistryFriendlyByteBuf, BlockParticleOption> streamCodec(ParticleType<BlockParticleOption> type) {
        // Throws both ways, where Minecraft's stream codec sends and reads the block state.
        return StreamCodec.of(
                (buf, value) -> {
                    throw new UnsupportedOperationException("Block particles can't be sent: no block state codec");
                },
                buf -> {
                    throw new UnsupportedOperationException("Block particles can't be read: no block state codec");
                });
    }
}
